package com.torrotix.commons.web.controller;

import com.torrotix.commons.profiler.Profiler;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.web.WebConfig;
import com.torrotix.commons.web.util.RequestUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Dispatches /tasks/<pkg>/<Class>/<method> to a public method (HttpServletRequest,
 * HttpServletResponse) declared to return DynamicResponse on a new instance of the class under the
 * configured package prefix.
 */
public class ControllerServlet extends HttpServlet {
    public static final String JSP = ".jsp";
    public static final String SLASH = "/";
    
    public static final String PACKAGE_SEPARATOR = ".";

    public static final String PARENT_PAGE_ID = "parentPageId";
    public static final String CURRENT_PAGE_ID = "currentPageId";
    
    /**
     * The required parameter types/order of a controller method/task.
     */
    public static final Class<?>[] REQUIRED_PARAM_TYPES = new Class[] { 
            HttpServletRequest.class, HttpServletResponse.class }; 

    private static final long serialVersionUID = 1L;

    private static final String PACKAGE_PREFIX = WebConfig.getInstance().getTaskPackagePrefix();
    private static final Logger log = Logger.getLogger(ControllerServlet.class);

    /**
     * Get the URL for the given class.
     * 
     * @param cls the class to locate
     * @return the url for the class
     */
    public static String classUrl(Class<?> cls) {
        if (cls == null) {
            throw new NullPointerException("cls is null");
        }

        String clsName = cls.getName();
        
        if (!clsName.startsWith(PACKAGE_PREFIX)) {
            throw new IllegalArgumentException("cls package does not begin with" + PACKAGE_PREFIX);
        }
        
        final int length;
        // The "-1" keeps the separator dot, which then becomes the leading slash. With prefix
        // "a.b." and class a.b.x.Foo this gives /tasks/x/Foo.
        if (PACKAGE_PREFIX.endsWith(PACKAGE_SEPARATOR)) {
            length = PACKAGE_PREFIX.length() -1;
        } else {
            length = PACKAGE_PREFIX.length();
        }
        
        return "/tasks" + clsName.substring(length).replace('.', '/');
    }

    /**
     * Get the URL for a method of the given class.
     * 
     * @param cls the class to locate
     * @param methodName the method on the class 
     * @return the url for the class' method
     */
    public static String classMethodUrl(Class<?> cls, String methodName) {
        return classMethodUrl(cls, methodName, true);
    }

    /**
     * Get the URL for a method of the given class.
     * 
     * @param cls the class to locate
     * @param methodName the method on the class 
     * @param logErrors true to log errors if they appear, false otherwise
     * @return the url for the class' method, or null if the class has no such public task method
     */
    public static String classMethodUrl(Class<?> cls, String methodName, boolean logErrors) {
        String result = classUrl(cls) + SLASH + methodName;
        
        try {
            // getMethod finds only public methods, including inherited ones. The return type must
            // be exactly DynamicResponse, not a subtype.
            Method method = cls.getMethod(methodName, REQUIRED_PARAM_TYPES);
            
            if (!method.getReturnType().equals(DynamicResponse.class)
                    || !Modifier.isPublic(method.getModifiers())) {
                result = null;
            }
        }
        catch (NoSuchMethodException e) {
            result = null;
            if (logErrors) {
                log.warn("Can not create url " + e);
                log.trace("Can not create url " + e, e);
            }
        }
        
        return result;
    }

    /**
     * Get the jsp directory url for the given class.
     * 
     * @param cls the class to locate
     * @return the jsp directory url for the class
     */
    public static String classJspUrl(Class<?> cls) {
        if (cls == null) {
            throw new NullPointerException("cls is null");
        }

        String clsName = cls.getName();
        
        if (!clsName.startsWith(PACKAGE_PREFIX)) {
            throw new IllegalArgumentException("cls package does not begin with" + PACKAGE_PREFIX);
        }

        // Unlike classUrl, this drops the separator dot along with the prefix and then drops the
        // class name, leaving the package path. With prefix "a.b." and class a.b.x.Foo this gives
        // /WEB-INF/jsps/x.
        String url = clsName.substring(PACKAGE_PREFIX.length());
        int i = url.lastIndexOf('.');
        if (i != -1) {
            url = url.substring(0, i);
        }
        else {
            url = "";
        }

        url = "/WEB-INF/jsps/" + url.replace('.', '/');

        return url;
    }

    
    
    /**
     * Get the JSP for a method of the given class.
     * 
     * @param cls the class to locate
     * @param jsp the jsp name/method on the class 
     * @return the url of the jsp
     */
    public static String classJspUrl(Class<?> cls, String jsp) {
        String jspUrl = classJspUrl(cls) + SLASH + jsp + JSP;   
        
        return jspUrl;
    }
    
    /**
     * Determine if the url is for a method on the given class. For example, if
     * the class that maps to the url "/tasks/FooClass/MethodA", then: <br/>
     * Class: MethodA  -> true
     * Class: MethodB  -> false
     * Class: BarClass -> false
     * 
     * @param cls the class to test
     * @param url the url to test
     * @return true if the method mapped by the url is in the given class, false 
     * otherwise.
     */
    public static boolean isUrlClassMethod(Class<?> cls, String url) {
        boolean result = false;
        
        int idx = url.lastIndexOf("/");

        String methodName = url.substring(idx + 1);
        
        String classMethodUrl = classMethodUrl(cls, methodName, false);
        
        // url may carry a context or servlet prefix, so only its ending is compared with the
        // computed task URL.
        if (classMethodUrl != null && url.endsWith(classMethodUrl)) {
            result = true;
        }
        
        return result;
    }

    /**
     * Get the fully qualified task class name from the path info.
     * @param pathInfo the request path info
     * @return the class name
     */
    public static String extractClassName(String pathInfo) {
        // For "/x/Foo/run" the split is ["", "x", "Foo", "run"], and the middle gives the class
        // name x.Foo. This needs at least one class segment between the leading slash and the
        // method.
        final String[] split = pathInfo.split(SLASH);

        final String[] classOnlySplit = new String[split.length - 2];
        // skip the first element because it will be the empty string from the
        // leading /, and the last element because it is the method name
        System.arraycopy(split, 1, classOnlySplit, 0, classOnlySplit.length);

        final String className = PACKAGE_PREFIX
            + (PACKAGE_PREFIX.endsWith(PACKAGE_SEPARATOR) ? "" : PACKAGE_SEPARATOR)
            + (classOnlySplit.length == 1 ? classOnlySplit[0] : 
                    StringUtil.join(classOnlySplit, PACKAGE_SEPARATOR));
        return className;
    }

    /**
     * Get the task method name (the last path segment) from the path info.
     * @param pathInfo the request path info
     * @return the method name
     */
    public static String extractMethodName(String pathInfo) {
        final String[] split = pathInfo.split(SLASH);

        final String methodName = split[split.length - 1];
        return methodName;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        doPost(request, response);
    }


    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        String className = null;
        String methodName = null;
        
        try{
            String pathInfo = request.getPathInfo();
            // When the servlet runs through an include, the included path is found in this request
            // attribute instead.
            if(pathInfo == null){
                pathInfo = (String) request.getAttribute("javax.servlet.include.path_info");
            }
            
            final String fullPath = request.getContextPath() + request.getServletPath()
                + pathInfo;
            
            if(log.isDebugEnabled()){
                log.debug("path: " + fullPath);
            }

            //Check Sanity
            int idx = pathInfo.lastIndexOf('/');
            // This rejects paths too short to hold both a class and a method segment before split
            // indexing runs.
            if (pathInfo.length() < 3 || idx < 2) {
                // The minimum size is 3, for:
                // x/y    or /x/y
                if(log.isDebugEnabled()){
                    log.debug("Insane pathInfo " + pathInfo);
                }
                throw new NoSuchDestinationException(fullPath);
            }
            
            className = extractClassName(pathInfo);
            methodName = extractMethodName(pathInfo);

            // Class
            Class<?> cls;
            try {
                cls = Class.forName(className);
                if(cls.getAnnotation(Deprecated.class) != null){
                    log.warn("Class " + cls.getName() + " is Deprecated");
                }
            }
            catch (ClassNotFoundException e) {
                if(log.isDebugEnabled()){
                    log.debug("Unable to find class " + className);
                }
                throw new NoSuchDestinationException(fullPath, e);
            }
            
            // Method
            Method method;
            try {
                method = cls.getMethod(methodName, REQUIRED_PARAM_TYPES);
            }
            catch (NoSuchMethodException e) {
                if(log.isDebugEnabled()){
                    StringBuilder msg = new StringBuilder();
                    msg.append("Method ").append(methodName).append("(");
                    int i=0;
                    for(Class<?> paramType: REQUIRED_PARAM_TYPES){
                        if(i > 0){
                            msg.append(",");
                        }
                        msg.append(paramType.getName());
                        i++;
                    }
                    msg.append(") does not exist for class '");
                    msg.append(cls.getName()+"'.");
                    
                    log.debug(msg.toString());
                }
                throw new NoSuchDestinationException(fullPath, e);
            }
            
            if (!method.getReturnType().equals(DynamicResponse.class)) {
                if(log.isDebugEnabled()){
                    StringBuilder msg = new StringBuilder();
                    msg.append("Method ").append(methodName).append("(");
                    int i=0;
                    for(Class<?> paramType: REQUIRED_PARAM_TYPES){
                        if(i > 0){
                            msg.append(",");
                        }
                        msg.append(paramType.getName());
                        i++;
                    }
                    msg.append(") for class '").append(cls.getName()).append("' ");
                    msg.append("has inappropriate return type '");
                    msg.append(method.getReturnType().getName()).append("' when type '");
                    msg.append(DynamicResponse.class.getName()).append("' was expected.");
                    
                    log.debug(msg.toString());
                }
                
                throw new NoSuchDestinationException(fullPath);
            }
            
            if(!Modifier.isPublic(method.getModifiers())){
                if(log.isDebugEnabled()){
                    StringBuilder msg = new StringBuilder();
                    msg.append("Method ").append(methodName).append("(");
                    int i=0;
                    for(Class<?> paramType: REQUIRED_PARAM_TYPES){
                        if(i > 0){
                            msg.append(",");
                        }
                        msg.append(paramType.getName());
                        i++;
                    }
                    msg.append(") for class '").append(cls.getName()).append("' is not public.");
                    log.debug(msg.toString());
                }
                throw new NoSuchDestinationException(fullPath);
            }
            
            if(method.getAnnotation(Deprecated.class) != null){
                StringBuilder msg = new StringBuilder();
                msg.append("Method ").append(methodName).append("(");
                int i=0;
                for(Class<?> paramType: REQUIRED_PARAM_TYPES){
                    if(i > 0){
                        msg.append(",");
                    }
                    msg.append(paramType.getName());
                    i++;
                }
                msg.append(") for class '").append(cls.getName()).append("'");
                
                log.warn("Using Deprecated Task: " + msg.toString());
            }

            Object obj;
            try {
                // A new task object is made for every request, so task classes need a public
                // no-argument constructor and must not rely on state kept between requests.
                obj = cls.newInstance();
            }
            catch (InstantiationException e) {
                throw new NoSuchDestinationException(fullPath);
            }

            if (log.isTraceEnabled()) {
                log.trace("At " + pathInfo);
            }

            String activityName = 
                Profiler.getInstance().startActivity("GET " + className + "." + methodName);
                
            final DynamicResponse result = 
                (DynamicResponse) method.invoke(obj, new Object[] { request, response });


            // Ajax-annotated methods skip the breadcrumb trail. A failure while building the trail
            // is logged but does not fail the request.
            if(obj instanceof Trailable && !(method.getAnnotation(Ajax.class) != null)) {
                try {
                    request.setAttribute("UIPath", ((Trailable)obj).getPath(request));
                }
                catch (Exception ex) {
                    log.error("Could not create Path Trail" + ex.toString(),ex);
                }
            }
            
            // A null result means the task wrote the response itself, so the previous URL is not
            // recorded.
            if (result != null) {
                RequestUtil.setPreviousRequestedUrl(request);

                result.respond(request, response);
            }
            
            if (log.isDebugEnabled()) {
                log.debug("response sent");
            }
            
            // The activity is stopped only when no exception is thrown.
            Profiler.getInstance().stopActivity(activityName);
        }
        catch (ServletException e) {
            throw e;
        }
        catch (InvocationTargetException e) {
            // This unwraps the exception the task threw, so callers see the real cause and not the
            // reflection wrapper.
            throw new ServletException(e.getTargetException());
        }
        catch (Exception e) {
            throw new ServletException(e);
        }
    }
}
