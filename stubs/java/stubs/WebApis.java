/*
 * Stand-in (not part of the product): placeholder, filled in by its own work item.
 */
package stubs;

import org.eclipse.jetty.servlet.ServletContextHandler;

public class WebApis {

    public static void register(ServletContextHandler root, Plant plant) {
    }
}
