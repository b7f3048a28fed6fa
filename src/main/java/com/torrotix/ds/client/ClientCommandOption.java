/*
 * Describes one command option, bound either to a URL path placeholder or to a query parameter,
 * with its names, environment variable, description, required flag and default value. fromXML
 * builds an option from a parameter element and its optional doc child, and uses the same string
 * as both long and short name. toHelp renders the option as a help entry whose description lists,
 * in order, whether the option is required, its environment variable, its description and its
 * default.
 */
package com.torrotix.ds.client;

import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

public class ClientCommandOption
{
    /**
     * ClientCommand.getURL sends only QUERY options as query parameters. Placeholders are looked
     * up by name whatever the type.
     */
    public static enum ParamType
    {
        QUERY,
        PATH;
    }

    public static ClientCommandOption fromXML(Element element)
    {
        // Under DOM rules getAttribute returns "" for a missing attribute. A missing "required"
        // therefore parses as false, any case of "true" parses as true, and a missing or empty
        // default becomes null.
        String name = element.getAttribute("name");
        String requiredString = element.getAttribute("required");
        boolean required = Boolean.valueOf(requiredString);
        String defaultValue = element.getAttribute("default");
        if (defaultValue.length() == 0) {
            defaultValue = null;
        }

        String description = null;
        String environmentName = null;
        // Both the description and the environment name stay null unless a doc child holds the
        // matching element; only the first of each is read.
        Element docElement = DOMUtils.getFirstChild(element, "doc");
        if (docElement != null) {
            Element descriptionElement = DOMUtils.getFirstChild(docElement, "description");
            if (descriptionElement != null) {
                description = descriptionElement.getTextContent();
            }

            Element environmentNameElement = DOMUtils.getFirstChild(docElement, "environmentName");
            if (environmentNameElement != null) {
                environmentName = environmentNameElement.getTextContent();
            }
        }

        // Only a style of exactly "query" gives QUERY; a missing style or any other value gives
        // PATH.
        ParamType paramType = ParamType.PATH;
        String style = element.getAttribute("style");
        if ("query".equals(style)) {
            paramType = ParamType.QUERY;
        }

        //one command option is used for both long and short here
        ClientCommandOption option = new ClientCommandOption(name, name, environmentName,
                                                             description, required, defaultValue, paramType);
        return option;
    }

    private final String name;
    private final String shortName;
    private final String envName;
    private final String description;
    private final boolean required;
    private final String defaultValue;
    private final ParamType paramType;

    public ClientCommandOption(String name, String shortName, String envName,
        String description, boolean required, String defaultValue, ParamType paramType)
    {
        this.name = name;
        this.shortName = shortName;
        this.envName = envName;
        this.description = description;
        this.required = required;
        this.defaultValue = defaultValue;
        this.paramType = paramType;
    }

    public String getName()
    {
        return this.name;
    }

    public String getShortName()
    {
        return this.shortName;
    }

    public String getEnvName()
    {
        return this.envName;
    }

    public String getDescription()
    {
        return this.description;
    }

    public boolean isRequired()
    {
        return this.required;
    }

    public String getDefaultValue()
    {
        return this.defaultValue;
    }

    public ParamType getParamType()
    {
        return this.paramType;
    }

    /**
     * With required false, environment name "X_VAR", description "User name." and no default, the
     * wrapped text reads "Optional. Can be set via the environment variable X_VAR. User name.". A
     * default adds " (Default Value: v)" at the end. Options built by fromXML show "-name,
     * --name", because their short name equals their name.
     */
    public String toHelp()
    {
        String LS = System.getProperty("line.separator");
        int columns = new ConsoleSize().getColumns();
        StringBuilder sb = new StringBuilder();

        sb.append("        ");
        if (!StringUtil.isEmpty(getShortName())) {
            sb.append(" -").append(getShortName()).append(",");
        }
        sb.append(" --").append(getName()).append(LS);
        sb.append("            "); //indenting

        //form description
        StringBuilder descBuilder = new StringBuilder();

        if (isRequired()) {
            descBuilder.append("Required. ");
        }
        else {
            descBuilder.append("Optional. ");
        }

        if (getEnvName() != null) {
            descBuilder.append("Can be set via the environment variable " + getEnvName() + ". ");
        }

        if (getDescription() != null) {
            descBuilder.append(getDescription());
        }

        if (getDefaultValue() != null) {
            descBuilder.append(" (Default Value: " + getDefaultValue() + ")");
        }

        HelpUtil.manageLineWrapping(sb, descBuilder.toString(), 12, columns);

        return sb.toString();
    }
}
