/*
 * Stand-in (not part of the product): placeholder, filled in by its own work item.
 */
package stubs;

import org.eclipse.jetty.server.handler.ContextHandlerCollection;

public class TagEventGateway {

    public static void register(ContextHandlerCollection contexts, Plant plant) {
    }
}
