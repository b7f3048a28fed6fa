/*
 * Scans the arguments left to right, treating "--name" and "-name" alike. Names that
 * ClientConfiguration reports as flags go to the flag list without a value. Any other option takes
 * the next argument as its value, and values are kept in a set per name. A lone "-" requests
 * reading from the input stream. Of the bare words, the first is the command and the second is the
 * file. The results are bundled with the environment map into a ParsedCommandLine.
 */
package com.torrotix.ds.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class CommandLineParser {

    public static final String FILE_OPTION = "file";


    public CommandLineParser() {
    }


    ParsedCommandLine parse(String[] args, Map<String, String> envMap) throws Exception {
        String cmdName = null;
        String fileName = null;
        boolean readFromInputStream = false;
        Map<String, Set<String>> optMap = new HashMap<String, Set<String>>();
        List<String> flagList = new ArrayList<String>();

        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("--")) {
                String propName = args[i].substring(2);
                ClientCommandFlag flag = ClientConfiguration.getFlag(propName);
                // The next argument is only peeked here for the file name. It is consumed below
                // only when "file" is not a flag.
                if (propName.equals(FILE_OPTION) && i + 1 < args.length) {
                    fileName = args[i + 1];
                }
                if (flag != null) {
                    flagList.add(propName);
                }
                else {
                    // An option that is not a flag fails when it is the last argument, for example
                    // "deploy --env".
                    if (i + 1 >= args.length) {
                        throw new Exception("Option has no value: " + args[i]);
                    }

                    // The pre-increment skips the value so the loop does not read it again as a
                    // bare word.
                    String propValue = args[++i];
                    Set<String> values = optMap.get(propName);
                    if (values == null) {
                        // Because a set is used, repeated values collapse and order is lost:
                        // "--tag a --tag a" stores {a}.
                        values = new HashSet<String>();
                        optMap.put(propName, values);
                    }
                    values.add(propValue);
                }
            }
            else if (args[i].startsWith("-")) {
                if (args[i].length() == 1) {
                    readFromInputStream = true;
                }
                else {
                    String propName = args[i].substring(1);
                    if (propName.equals(FILE_OPTION) && i + 1 < args.length) {
                        fileName = args[i + 1];
                    }
                    ClientCommandFlag flag = ClientConfiguration.getFlag(propName);
                    if (flag != null) {
                        flagList.add(propName);
                    }
                    else {
                        if (i + 1 >= args.length) {
                            throw new Exception("Option has no value: " + args[i]);
                        }

                        String propValue = args[++i];
                        Set<String> values = optMap.get(propName);
                        if (values == null) {
                            values = new HashSet<String>();
                            optMap.put(propName, values);
                        }
                        values.add(propValue);
                    }
                }
            }
            else {
                // For "deploy app.xml extra", "deploy" becomes the command, "app.xml" the file,
                // and "extra" throws. An earlier -file option also fills the file slot, so a
                // second bare word after it throws.
                if (cmdName != null && fileName != null) {
                    throw new Exception("Illegal argument: " + args[i]);
                }
                else if (cmdName != null) {
                    fileName = args[i];
                }
                else {
                    cmdName = args[i];
                }
            }
        }

        return new ParsedCommandLine(cmdName, fileName, readFromInputStream, optMap, envMap, flagList);
    }
}
