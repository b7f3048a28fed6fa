/*
 * Holds the result of command-line parsing (command name, input file or stdin choice, option
 * values, environment variables and flags) and answers lookups against it. Option lookups try the
 * long name, the short name, an environment variable and a default in that order, failing only
 * when the option is required; single-value getters take the first element of the resulting set.
 * Flags match by either name, and help is shown when asked for, when no command was given, or when
 * that check itself throws.
 */
package com.torrotix.ds.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents the results of parsing command-line input against a
 * particular client. 
 */
public class ParsedCommandLine {
    private String cmdName;
    private String fileName;
    private boolean readFromInputStream;

    private Map<String, Set<String>> optMap = new HashMap<>();
    private Map<String, String> envMap = new HashMap<>();
    private List<String> flagList = new ArrayList<>();

    public ParsedCommandLine(String cmdName,
            String fileName,
            boolean readFromInputStream,
            Map<String, Set<String>> optMap,
            Map<String, String> envMap,
            List<String> flagList) {
        this.cmdName = cmdName;
        this.fileName = fileName;
        this.readFromInputStream = readFromInputStream;
        // The maps and list are copied so later changes to the caller's collections do not reach
        // this object; null arguments leave them empty.
        if (optMap != null)
            this.optMap.putAll(optMap);
        if (envMap != null)
            this.envMap.putAll(envMap);
        if (flagList != null)
            this.flagList.addAll(flagList);
    }

    Map<String, Set<String>> getOptMap() {
        // Returns a new map, but the value sets inside it are the same objects held here.
        return new HashMap<String, Set<String>>(optMap);
    }

    String getCommandName() {
        return cmdName;
    }

    String getFileName() {
        return fileName;
    }

    boolean isReadFromInputStream() {
        return this.readFromInputStream;
    }

    String getOptionValue(String name, boolean required) throws MissingRequiredParameterException {
        return first(getOptionValues(name, null, null, null, required));
    }

    String getOptionValue(ClientCommandOption option) throws MissingRequiredParameterException {
        return first(getOptionValues(option));
    }

    String getOptionValue(String name, String shortName, String envName, String defaultValue, boolean required) throws MissingRequiredParameterException {
        return first(getOptionValues(name, shortName, envName, defaultValue, required));
    }

    Set<String> getOptionValues(String name, boolean required) throws MissingRequiredParameterException {
        return getOptionValues(name, null, null, null, required);
    }

    /**
     * Returns null if none are set
     */
    Set<String> getOptionValues(String name, String shortName, String envName, String defaultValue, boolean required) throws MissingRequiredParameterException {
        // E.g. name "password" with envName "DS_PASSWORD": with no "password" option but
        // DS_PASSWORD=x in the environment map the result is {x}; with neither and required true,
        // the exception names both.
        Set<String> value = optMap.get(name);

        if ((value == null) && (shortName != null)) {
            value = optMap.get(shortName);
        }

        if ((value == null) && (envName != null)) {
            String tempVal = envMap.get(envName);
            if (tempVal != null) {
                value = Collections.singleton(tempVal);
            }
        }

        if ((value == null) && (defaultValue != null)) {
            value = Collections.singleton(defaultValue);
        }

        if ((value == null) && required) {
            throw MissingRequiredParameterException.newException(name, envName);
        }

        return value;
    }

    Set<String> getOptionValues(ClientCommandOption option) throws MissingRequiredParameterException {
        String optionName = option.getName();
        String optionShort = option.getShortName();
        String optionEnvName = option.getEnvName();
        String optionDefaultValue = option.getDefaultValue();
        boolean optionRequired = option.isRequired();
        return getOptionValues(optionName, optionShort, optionEnvName, optionDefaultValue, optionRequired);
    }

    /**
     * Sets the command-line option with the given name to the given value. Set value to null or
     * empty string to remove the option value.
     */
    public void setOptionValue(String name, String value) {
        if (StringUtils.isEmpty(value)) {
            optMap.remove(name);
        }
        else {
            // Replaces any earlier values for the name with exactly one.
            optMap.put(name, Collections.singleton(value));
        }
    }

    boolean isFlagSet(ClientCommandFlag flag) {
        boolean result = false;

        for (String setFlag : flagList) {
            // A flag counts as set when either its short or long name appears; further matches in
            // the list change nothing.
            if ((setFlag.equals(flag.getShortName())) || (setFlag.equals(flag.getName()))) {
                result = true;
            }
        }

        return result;
    }

    boolean isPrintHelpAndExit() {
        boolean result = false;

        try {
            if (isFlagSet(ClientConfiguration.FLAG_HELP)) {
                result = true;
            }
            else if (getCommandName() == null) {
                result = true;
            }
        }
        catch (Exception e) {
            // Any runtime failure during the checks is treated as a request for help.
            result = true;
        }

        return result;
    }

    private <T> T first(Collection<T> collection) {
        // A null or empty collection gives null; for a set with several values, the one returned
        // depends on the set's iteration order.
        return (collection == null || collection.isEmpty()) ? null : collection.iterator().next();
    }

}
