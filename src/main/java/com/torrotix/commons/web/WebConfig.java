package com.torrotix.commons.web;

import com.torrotix.commons.web.authentication.AbstractCookieAuthenticator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A singleton for global configuration of the website.
 */
public class WebConfig {
    
    private static WebConfig instance;
    
    /**
     * The instance is created on first use and shared by every caller, so values set once during
     * startup are seen everywhere afterwards.
     */
    public static WebConfig getInstance() {
        if (instance == null) {
            instance = new WebConfig();
        }
        return instance;
    }

    /**
     * The root package name where tasks are defined.
     */
    private String taskPackagePrefix;
    
    /**
     * The fully qualified and unqualified (relative to the tasks package) name
     * of the task method that returns the login form view.
     */
    private String loginFormTaskMethod;
    
    /**
     * The fully qualified and unqualified (relative to the tasks package) name
     * of the task method that gets the login form and logs in the user.
     */
    private String loginTaskMethod;
    
    /**
     * The fully qualified and unqualified (relative to the tasks package) name
     * of the task method for logging out.
     */
    private String logoutTaskMethod;
    
    /**
     * The URL patterns for the public area.
     */
    private List<String> publicAreaPatterns = new ArrayList<String>();
    
    /**
     * The URL patterns for the secure area.
     */
    private List<String> secureAreaPatterns = new ArrayList<String>();
    
    /**
     * The password recovery task method name.
     */
    private String passwordRecoveryTaskMethod;
    
    /**
     * The cookie authenticator to use.
     */
    private AbstractCookieAuthenticator cookieAuthenticator;
    
    /**
     * The key for the raw encryption.
     */
    private String rawLoginCookieKey;
    
    /**
     * View to forward to exception during Task invocation.
     */
    private String exceptionView = "/WEB-INF/snippets/errors/exception.jsp";
    
    /**
     * Maps HTTP response codes to the error codes to respond with instead.
     */
    private Map<Integer, Integer> forcedErrorCodes = new HashMap<Integer, Integer>();
    
    /**
     * Constructs the configuration.
     */
    private WebConfig() {
    }
    
    /**
     * @return the taskPackagePrefix
     */
    public String getTaskPackagePrefix() {
        // The task and cookie settings have no defaults. Reading one before its setter has run
        // throws here instead of handing out null.
        if (taskPackagePrefix == null) {
            throw new RuntimeException("Configure the class before reading it.");
        }
        return taskPackagePrefix;
    }

    /**
     * @param taskPackagePrefix the taskPackagePrefix to set
     */
    public void setTaskPackagePrefix(String taskPackagePrefix) {
        this.taskPackagePrefix = taskPackagePrefix;
    }

    /**
     * @return the loginFormTaskMethod
     */
    public String getLoginFormTaskMethod() {
        if (loginFormTaskMethod == null) {
            throw new RuntimeException("Configure the class before reading it.");
        }
        return loginFormTaskMethod;
    }

    /**
     * @param loginFormTaskMethod the loginFormTaskMethod to set
     */
    public void setLoginFormTaskMethod(String loginFormTaskMethod) {
        this.loginFormTaskMethod = loginFormTaskMethod;
    }

    /**
     * @return the loginTaskMethod
     */
    public String getLoginTaskMethod() {
        if (loginTaskMethod == null) {
            throw new RuntimeException("Configure the class before reading it.");
        }
        return loginTaskMethod;
    }

    /**
     * @param loginTaskMethod the loginTaskMethod to set
     */
    public void setLoginTaskMethod(String loginTaskMethod) {
        this.loginTaskMethod = loginTaskMethod;
    }

    /**
     * @return the logoutTaskMethod
     */
    public String getLogoutTaskMethod() {
        if (logoutTaskMethod == null) {
            throw new RuntimeException("Configure the class before reading it.");
        }
        return logoutTaskMethod;
    }

    /**
     * @param logoutTaskMethod the logoutTaskMethod to set
     */
    public void setLogoutTaskMethod(String logoutTaskMethod) {
        this.logoutTaskMethod = logoutTaskMethod;
    }

    /**
     * @return the passwordRecoveryTaskMethod
     */
    public String getPasswordRecoveryTaskMethod() {
        if (passwordRecoveryTaskMethod == null) {
            throw new RuntimeException("Configure the class before reading it.");
        }
        return passwordRecoveryTaskMethod;
    }

    /**
     * @param passwordRecoveryTaskMethod the passwordRecoveryTaskMethod to set
     */
    public void setPasswordRecoveryTaskMethod(String passwordRecoveryTaskMethod) {
        this.passwordRecoveryTaskMethod = passwordRecoveryTaskMethod;
    }

    /**
     * @return the cookieAuthenticator
     */
    public AbstractCookieAuthenticator getCookieAuthenticator() {
        // HttpAuthenticator reads this for cookie login, remember-me and logout, so it must be set
        // before any of those run.
        if (cookieAuthenticator == null) {
            throw new RuntimeException("Configure the class before reading it.");
        }
        return cookieAuthenticator;
    }

    /**
     * @param cookieAuthenticator the cookieAuthenticator to set
     */
    public void setCookieAuthenticator(AbstractCookieAuthenticator
            cookieAuthenticator) {
        this.cookieAuthenticator = cookieAuthenticator;
    }

    /**
     * @return the rawKey
     */
    public String getRawLoginCookieKey() {
        // SecureCookieAuthenticator builds its AES key from this value on every cookie read and
        // write.
        if (rawLoginCookieKey == null) {
            throw new RuntimeException("Configure the class before reading it.");
        }
        return rawLoginCookieKey;
    }

    /**
     * @param rawKey the rawKey to set
     */
    public void setRawLoginCookieKey(String rawKey) {
        // Exactly 16 characters are required. SecureCookieAuthenticator uses the String bytes as
        // the AES key, and 16 ASCII characters give a 128-bit key. Other characters may encode to
        // more bytes under the platform charset. A null argument fails here with
        // NullPointerException.
        if (rawKey.length() != 16) {
            throw new IllegalArgumentException("Key length should be 16.");
        }
        this.rawLoginCookieKey = rawKey;
    }

    /**
     * @param publicAreaPatterns the publicAreaPatterns to set
     */
    public void setPublicAreaPatterns(List<String> publicAreaPatterns) {
        // The list is stored as given, not copied, so later changes by the caller show up here.
        // Null is accepted.
        this.publicAreaPatterns = publicAreaPatterns;
    }

    /**
     * @return the publicAreaPatterns
     */
    public List<String> getPublicAreaPatterns() {
        // Unlike the task getters, this never throws. An unset pattern list is empty.
        return publicAreaPatterns;
    }

    /**
     * @param secureAreaPatterns the secureAreaPatterns to set
     */
    public void setSecureAreaPatterns(List<String> secureAreaPatterns) {
        this.secureAreaPatterns = secureAreaPatterns;
    }

    /**
     * @return the secureAreaPatterns
     */
    public List<String> getSecureAreaPatterns() {
        return secureAreaPatterns;
    }
    
    
    /**
     * @param exceptionView the exception view to set
     */
    public void setExceptionView(String exceptionView) {
        this.exceptionView = exceptionView;
    }
    

    /**
     * @return the exception view
     */
    public String getExceptionView() {
        // The default is the same path as WebConstants.URL_EXCEPTION_VIEW, but the two are
        // separate values.
        return exceptionView;
    }


    /**
     * @param originalCode the HTTP response code to force an error on
     * @return the forced error code to respond with
     */
    public Integer getForcedErrorCode(Integer originalCode) {
        // Returns null when no forced code has been registered for the given code.
        return forcedErrorCodes.get(originalCode);
    }
    

    /**
     * @param originalErrorCode the HTTP response code to force an error on
     * @param forcedErrorCode the forced error code to respond with
     */
    public void setForcedErrorCode(Integer originalErrorCode, Integer forcedErrorCode) {
        // A second call with the same original code replaces the earlier mapping.
        forcedErrorCodes.put(originalErrorCode, forcedErrorCode);
    }
}
