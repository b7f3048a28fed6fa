package com.torrotix.commons.web.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Represents a single valid HTML / CSS color.
 * 
 *
 */
public class HTMLColor {
	private static Logger log = Logger.getLogger(HTMLColor.class);

	// Private. Contains all the valid colors for HTML/CSS.
	private static Collection<HTMLColor> colors = null;
	
	/**
	 * Gets a collection of valid HTML colors which we can use in the UI.
	 * @return A <code>Collection</code> of colors.
	 */
	public static synchronized Collection<HTMLColor> getColors() {
		// The colors are loaded once and cached; synchronization keeps concurrent first calls from
		// loading twice.
		if (colors == null) {
			Properties colorProps = new Properties();
			
			try {
				ArrayList<HTMLColor> colorList = new ArrayList<HTMLColor>();
				
				log.debug("Loading properties");
				// getResourceAsStream returns null when the file is absent, and Properties.load
				// then throws NullPointerException, which the IOException handler does not catch.
				try (InputStream colorStream = HTMLColor.class.getClassLoader().getResourceAsStream("html_colors.properties")) {
					colorProps.load(colorStream);
				}
				log.debug("Loaded " + colorProps.size() + " colors");
				
				Enumeration<Object> colorEnum = colorProps.keys();
				
				while (colorEnum.hasMoreElements()) {
					String colorName = ((String) colorEnum.nextElement()).trim();
					// The key is trimmed before the lookup, so a key with surrounding whitespace
					// gives a null value and fails here.
					String colorHex = colorProps.getProperty(colorName).trim();
	
					colorList.add(new HTMLColor(colorName, colorHex));
				}
				
				// Sort the list by color name.
				Collections.sort(colorList, new HTMLColorComparator());
				
				// The cached list cannot be changed by callers.
				colors = Collections.unmodifiableList(colorList);
			}
			catch (IOException ex) {
				// On a read failure colors stays null, so this call returns null and the next call
				// tries to load again.
				log.debug("Unable to load HTML Colors from property file: " + ex.getMessage());
			}
		}

		return colors;
	}
	
	private static class HTMLColorComparator
		implements Comparator<HTMLColor>, Serializable
    {
        private static final long serialVersionUID = 8997418204906481931L;

        public HTMLColorComparator() {
        }

        @Override
        /**
         * Compares HTMLColors by color name.
         */
        public int compare(HTMLColor c1, HTMLColor c2) {
        	return (c1.getName().compareTo(c2.getName()));
        }
    }

	
	
	
	
	private String name;
	private String hexCode;
	
	public HTMLColor(String name, String hexCode) {
		this.setName(name);
		this.setHexCode(hexCode);
	}
	
	/**
	 * Gets the color's name (ie red, blue, etc)
	 * @return A <code>String</code> of the color description.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the color's name.
	 * @param name The <code>String</code> color name.
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Gets the hex code for this color.
	 * @return A <code>String</code> of the hex code for this color.
	 */
	public String getHexCode() {
		return hexCode;
	}

	/**
	 * Sets the hex code for this color.
	 * @param hexCode The <code>String</code> hex code. This should be of the form...
	 * <code>#FF0000</code>
	 */
	public void setHexCode(String hexCode) {
		this.hexCode = hexCode;
	}
}
