/*
 * Holds a boolean command-line flag's long name, optional short name and description, and renders
 * them as an indented help entry.
 */
package com.torrotix.ds.client;

import com.torrotix.commons.util.StringUtil;

public class ClientCommandFlag
{
    private final String name;
    private final String shortName;
    private final String description;

    public ClientCommandFlag(String name, String shortName, String description)
    {
        this.name = name;
        this.shortName = shortName;
        this.description = description;
    }

    public String getName()
    {
        return this.name;
    }

    public String getShortName()
    {
        return this.shortName;
    }

    public String getDescription()
    {
        return this.description;
    }

    /**
     * Writes eight spaces, then "-short," when a short name exists, then "--name" and a line
     * break. It then indents the next line with twelve spaces and lets HelpUtil wrap the
     * description at indent 12 to the console width.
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
        descBuilder.append(getDescription());

        HelpUtil.manageLineWrapping(sb, descBuilder.toString(), 12, columns);

        return sb.toString();
    }
}
