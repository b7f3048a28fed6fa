/*
 * On servlet context start, launches a low-priority daemon thread that waits thirty seconds and
 * then walks the web app's resources from "/". It includes each ".jsp" path through its
 * RequestDispatcher, passing a stub request whose query string is "jsp_precompile=true" and a stub
 * response; the JSP specification treats that query as a request to compile the page without
 * running it. The thread field is shared by the start callback, the worker, its exception handler
 * and contextDestroyed. contextDestroyed interrupts the worker, which checks the interrupt flag
 * before each path and stops. A failure on one page is logged and the walk goes on.
 */
package com.torrotix.commons.web.listener;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Causes all jsps to be compiled when the servlet context begins.
 */
public class JspCompileOnStartupListener implements ServletContextListener {
		
    private static final Logger log = Logger.getLogger(JspCompileOnStartupListener.class);
	
        /**
         * Set before the worker is started, so the worker sees it through Thread.start's
         * happens-before ordering.
         */
        private ServletContext servletContext;

	/**
	 * Volatile because the worker and its exception handler clear it while contextDestroyed reads
	 * it from another thread; null means no walk is running.
	 */
	private volatile Thread compileThread;

    @Override
    public void contextInitialized(ServletContextEvent servletContextEvent) {
        servletContext = servletContextEvent.getServletContext();
        compileThread = new Thread("jsp_precompile") {
            @Override
            public void run() {
                try {
                    // Waits thirty seconds before compiling. An interrupt here is kept, so the walk
                    // below stops at once.
                    Thread.sleep(TimeUnit.SECONDS.toMillis(30));
                }
                catch (InterruptedException e) {
                    // The app may have shut down.
                    Thread.currentThread().interrupt();
                }
                JspCompileOnStartupListener.this.compileJspsInDirectory("/");
                // Clearing the field lets contextDestroyed skip the interrupt once the walk is
                // done.
                compileThread = null;
            }
        };
        compileThread.setPriority(Thread.MIN_PRIORITY);
        // As a daemon, the thread does not keep the JVM alive if shutdown comes mid-walk.
        compileThread.setDaemon(true);
        compileThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
				// This is weird and we'll want to see it.
                log.warn("Exception in jsp pre-compilation thread " + e, e);
                compileThread = null;
            }
        });
        compileThread.start();
    }

    @Override
    public void contextDestroyed(ServletContextEvent servletContextEvent) {
		// Copied to a local because the worker may set the field to null between the check and the
		// interrupt.
		Thread cmpThread = compileThread;
		if (cmpThread != null && cmpThread.isAlive()) {
			cmpThread.interrupt();
		}
    }

    private void compileJspsInDirectory(String dirPath) {
        // One pair of stubs is built and reused for every include in the walk.
        HttpServletRequest request = createHttpServletRequest();
        HttpServletResponse response = createHttpServletResponse();

		log.info("Compiling jsps for " + servletContext.getContextPath() + dirPath);
        compileJspsInDirectory(dirPath, request, response);
		log.info("Compiling jsps completed for " + servletContext.getContextPath() + dirPath);
    }

    /**
     * The list is used as a stack: the last path added is taken first, so the walk is depth-first.
     * For example, "/" may yield "/a.jsp" and "/WEB-INF/"; whichever the set returned last is
     * handled first.
     */
    private void compileJspsInDirectory(String dirPath, HttpServletRequest request, HttpServletResponse response) {
        List<String> pathsToCompile = new ArrayList<String>();
        pathsToCompile.add(dirPath);
        
        while (!pathsToCompile.isEmpty()) {
			// An interrupt during the initial sleep leaves this flag set, so the walk stops here
			// before touching any path.
			if (Thread.currentThread().isInterrupted()) {
				String msg = "jsp compile interrupted error, halting";
				log.error(msg);
				servletContext.log(msg);
				break;
			}
            String path = pathsToCompile.remove(pathsToCompile.size() - 1);
            // Paths that neither end in ".jsp" nor end in "/" (directories) are dropped without
            // action.
            if (path.endsWith(".jsp")) {
                RequestDispatcher requestDispatcher = servletContext.getRequestDispatcher(path);
                if (requestDispatcher == null) {
					String msg = path + " did not have a RequestDispatcher";
					log.error(msg);
					servletContext.log(msg);
					continue;
                }
                try {
					log.debug("Compiling " + path);
					servletContext.log("Compiling " + path);
                    requestDispatcher.include(request, response);
                }
                catch (Exception e) {
					log.error("compile error " + path, e);
					servletContext.log("include", e);
                }
            }
            else if (path.endsWith("/")){
                Set<String> childPaths = servletContext.getResourcePaths(path);
				// getResourcePaths returns null when the directory has no resources.
				if (childPaths != null) {
					pathsToCompile.addAll(childPaths);
				}
            }
        }
    }

    private HttpServletRequest createHttpServletRequest() {
        // Only three request methods get answers; every other call on the stub returns null.
        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                String methodName = method.getName();
                if (methodName.equals("getQueryString")) {
                    return "jsp_precompile=true";
                }
                else if (methodName.equals("isAsyncSupported")) {
                    return false;
                }
                else if (methodName.equals("isAsyncStarted")) {
                    return false;
                }
                return null;
            }
        };
        return (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {HttpServletRequest.class}, handler);
    }
    
    private HttpServletResponse createHttpServletResponse() {
        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                // Every call on this stub response returns null and writes nothing.
                return null;
            }
        };
        
        return (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {HttpServletResponse.class}, handler);
    }
}
