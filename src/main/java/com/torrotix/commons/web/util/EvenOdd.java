package com.torrotix.commons.web.util;

/**
 * An iterator for even/odd displays. This iterator alternates between the even class and the odd class
 * when calling getNext().
 *  
 */
public class EvenOdd {
	// Public //
	/**
	 * The default even class style.
	 */
	public static final String EVEN_STR = "even";
	
	/**
	 * The default odd class style.
	 */
	public static final String ODD_STR = "odd";
	
	
	// Package-private //
	// Toggle for even/odd
	boolean even = true;
	
	// Private //
	// String to return for even state.
	private String evenClass = EVEN_STR;
	
	// String to return for odd state.
	private String oddClass = ODD_STR;
	
	
	
	
	// >>>>>>>>>>>>>>>>>>>>>>>>>>  Constructor
	/**
	 * Default constructor. Sets 'even' to FALSE.
	 * 
	 */
	public EvenOdd() {
	    super();
		// A new instance starts odd, so the first getNext() returns the even class.
		this.even = false;
	}
	
	/**
	 * Constructor.
	 * 
	 * @param eo      EvenOdd to clone state
	 */
	public EvenOdd(EvenOdd eo) {
	    super();
		// Only the toggle state is copied; the class strings keep their defaults unless a later
		// constructor sets them.
		this.even = eo.isEven();
	}	

    /**
     * Constructor.
     * 
     * @param evenClass   String to return for even state
     * @param oddClass    String to return for odd state
     */
    public EvenOdd(String evenClass, String oddClass) {
        this();
        this.evenClass = evenClass;
        this.oddClass = oddClass;
    } 
	 
    /**
     * Constructor.
     * 
     * @param evenClass   String to return for even state
     * @param oddClass    String to return for odd state
     * @param eo          EvenOdd to clone state
     */
    public EvenOdd(String evenClass, String oddClass, EvenOdd eo) {
        this(eo);
        this.evenClass = evenClass;
        this.oddClass = oddClass;
    }
    
	
	
	// >>>>>>>>>>>>>>>>>>>>>>>>>>  Public Methods
	
	/**
	 * Gets the next declaration, flips the even flag.
	 * 
	 * @return String Formatted as:  'even' or 'odd'
	 */
	public String getNext() {
		// toggle the flag
		even = !even;
		// Flips before reading, so the value returned is the state after the flip.
		return toString();
	}
	
	/**
	 * Gets the current declaration, no flippin' here.
	 * 
	 * @return String Formatted as:  'even' or 'odd'
	 */
	public String getLast() {
		return toString();
	}	
	
	/**
	 * Is even?
	 * 
	 * @return boolean  TRUE if even.
	 */
	public boolean isEven() {
		return even;
	}
	

	/**
	 * Force even
	 */
	public void setEven() {
		even = true;
	}
	
	/**
	 * Is odd?
	 * 
	 * @return boolean   TRUE if odd.
	 */
	public boolean isOdd() {
		return !even;
	}
	
	/**
	 * Force odd
	 */
	public void setOdd() {
		even = false;
	}	
	
	/**
	 * Gets the current string.
	 * 
	 * @return String
	 */
	public String toString() {
		return even ? evenClass : oddClass;
	}	

}
