/*
 * Gathers string keys shared by the web layer: request parameter and attribute names, names for
 * users, groups, teams, roles and actions in singular, id, plural and id-list forms, and the field
 * names of a response object.
 */
package com.torrotix.commons.web;

public final class WebConstants {

    public static final String FIELD_ERROR_PAGE = "errorPage";
    
    /**
     * Same path as the default exceptionView in WebConfig; changing WebConfig through its setter
     * does not change this constant.
     */
    public static final String URL_EXCEPTION_VIEW = "/WEB-INF/snippets/errors/exception.jsp";
    
    public static final String EXCEPTION = "exception";
    
    public static final String ERRORS = "errors";
    public static final String ERROR = "error";
    
    public static final String MESSAGE = "message";
    public static final String TITLE = "title";
    public static final String REQUESTED_URL = "requestedUrl";
    
    /**
     * HttpAuthenticator reads the login name and password under these keys, first as request
     * parameters and then as request attributes.
     */
    public static final String LOGIN_NAME = "login";
    public static final String PASSWORD = "password";
    public static final String PASSWORD_REPEATED = "passwordRepeated";
    public static final String PASSWORD_OLD = "passwordOld";
    
    /**
     * Appended to the servlet context name with spaces removed to name the login cookie, so a
     * context named "My App" uses "MyAppLoginCookie".
     */
    public static final String LOGIN_COOKIE_SUFFIX = "LoginCookie";
    /**
     * Read as a boolean; the login cookie is stored only when this is set and the form login
     * succeeded.
     */
    public static final String REMEMBER_ME = "rememberMe";
    
    /** For use in forms where the password may have been changed and to 
     * avoid displaying the hashed password. */
    public static final String DUMMY_PASSWORD = "****";
    
    public static final String NEW = "new";
    
    public static final String NAME = "name";
    
    public static final String USER = "user";
    public static final String USER_ID = "userId";
    public static final String USERS = "users";
    public static final String USER_IDS = "usersIds";
    
    public static final String GROUP = "group";
    public static final String GROUP_ID = "groupId";
    public static final String GROUPS = "groups";
    public static final String GROUP_IDS = "groupIds";
    
    public static final String TEAM = "team";
    public static final String TEAM_ID = "teamId";
    public static final String TEAMS = "teams";
    public static final String TEAM_IDS = "teamIds";
    
    public static final String ROLE = "role";
    public static final String ROLE_ID = "roleId";
    public static final String ROLES = "roles";
    public static final String ROLE_IDS = "roleIds";
    
    public static final String ACTION = "action";
    public static final String ACTION_ID = "actionId";
    public static final String ACTIONS = "actions";
    public static final String ACTION_IDS = "actionIds";
    
    public static final String RESPONSE = "response";
    /**
     * Same value as MESSAGE, so both constants address one key.
     */
    public static final String RESPONSE_MESSAGE = "message";
    public static final String RESPONSE_SUCCESS = "success";
    public static final String RESPONSE_RESULT = "result";
}
