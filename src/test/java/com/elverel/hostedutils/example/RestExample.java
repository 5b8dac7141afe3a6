/*
 * Runs a small item service and a client that calls it. start builds a Spring web context from
 * ExampleConfiguration plus any extra components, puts the name of the properties file into the
 * environment that propertiesConfigLoader reads, and serves the context through
 * HostedDispatcherServlet in Jetty on a free loopback port. baseUrl reads that port back once the
 * server runs. main then drives an HttpRestClient through create, list, get, update and delete,
 * and shows how a missing item and an unmapped path are answered.
 */
package com.elverel.hostedutils.example;

import com.elverel.hostedutils.UrlHelper;
import com.elverel.hostedutils.exceptions.NotFoundException;
import com.elverel.hostedutils.rest.HttpRestClient;
import com.elverel.hostedutils.rest.HttpStatusException;
import com.elverel.hostedutils.rest.SerializationFormat;
import com.elverel.hostedutils.spring.GlobalExceptionHandler;
import com.elverel.hostedutils.spring.HostedDispatcherServlet;
import com.elverel.hostedutils.spring.HostedUtilsConfiguration;
import com.elverel.hostedutils.spring.PropertiesConfigLoader;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.HttpStatus;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * An example of a service that uses hostedutils: a Spring MVC collection of items served by
 * {@link HostedDispatcherServlet} in Jetty on loopback, whose errors are JSON error responses, and a
 * {@link HttpRestClient} that works with the collection.
 */
public final class RestExample
{
    /** The environment property that names the classpath properties file of the service. */
    private static final String PROPERTIES_FILE = "example.properties.file";

    /** A resource of the collection. */
    public static class Item
    {
        private String m_name;
        private int m_quantity;

        /**
         * The no-argument constructor and the setters let Jackson rebuild an Item from a JSON
         * body.
         */
        public Item()
        {
        }

        public Item(final String name, final int quantity)
        {
            m_name = name;
            m_quantity = quantity;
        }

        public String getName()
        {
            return m_name;
        }

        public void setName(final String name)
        {
            m_name = name;
        }

        public int getQuantity()
        {
            return m_quantity;
        }

        public void setQuantity(final int quantity)
        {
            m_quantity = quantity;
        }

        @Override
        public String toString()
        {
            // Prints as name=quantity, so a list in main reads like apples=3.
            return m_name + "=" + m_quantity;
        }
    }

    /** The in-memory collection of items, served the way {@link HttpRestClient} calls it. */
    @RestController
    @RequestMapping("/items")
    public static class ItemController
    {
        /**
         * A sorted concurrent map keyed by name: list comes back in name order, and each
         * check-and-change below is one atomic map call, so two concurrent creates of the same
         * name cannot both succeed.
         */
        private final Map<String, Item> m_items = new ConcurrentSkipListMap<>();

        @GetMapping
        public Collection<Item> list()
        {
            return m_items.values();
        }

        @GetMapping("/{name}")
        public Item get(@PathVariable final String name)
        {
            return found(m_items.get(name), name);
        }

        @PostMapping
        @ResponseStatus(HttpStatus.CREATED)
        public void create(@RequestBody final Item item)
        {
            // putIfAbsent returns the item already stored under the name, leaving it unchanged, so
            // a duplicate answers 409 instead of 201.
            if (m_items.putIfAbsent(item.getName(), item) != null)
            {
                throw new HttpStatusException(409, "The item " + item.getName() + " exists already");
            }
        }

        @PutMapping
        public void update(@RequestBody final Item item)
        {
            // replace stores nothing and returns null when no item has this name, so an update
            // never creates an item; found turns that null into a 404.
            found(m_items.replace(item.getName(), item), item.getName());
        }

        @DeleteMapping("/{name}")
        @ResponseStatus(HttpStatus.NO_CONTENT)
        public void delete(@PathVariable final String name)
        {
            // remove returns the removed item or null, so deleting an absent name answers 404
            // rather than 204.
            found(m_items.remove(name), name);
        }

        /**
         * Shared null check for get, update and delete: it passes a found item through and turns
         * null into a 404 HttpStatusException that carries the name.
         */
        private static Item found(final Item item, final String name)
        {
            if (item == null)
            {
                throw new HttpStatusException(404, "The item " + name + " does not exist");
            }
            return item;
        }
    }

    /** The Spring MVC wiring of the service. */
    @Configuration
    @EnableWebMvc
    @Import({ HostedUtilsConfiguration.class, ItemController.class })
    public static class ExampleConfiguration implements WebMvcConfigurer
    {
        // Declared static, so Spring can call this bean method without first creating an
        // ExampleConfiguration instance.
        @Bean
        public static PropertiesConfigLoader propertiesConfigLoader(final Environment environment)
        {
            PropertiesConfigLoader loader = new PropertiesConfigLoader();
            // getRequiredProperty throws when the key is not in the environment; start adds it
            // before the context is registered, and the value is resolved as a classpath resource.
            loader.setLocation(new ClassPathResource(environment.getRequiredProperty(PROPERTIES_FILE)));
            return loader;
        }

        @Override
        public void configureHandlerExceptionResolvers(final List<HandlerExceptionResolver> resolvers)
        {
            // The handler is created outside the container, so its converter list and
            // afterPropertiesSet, which a container would call, are done here before it is added;
            // the Jackson converter is the one it is given for its bodies.
            GlobalExceptionHandler globalExceptionHandler = new GlobalExceptionHandler();
            globalExceptionHandler.setMessageConverters(List.of(new MappingJackson2HttpMessageConverter()));
            globalExceptionHandler.afterPropertiesSet();
            resolvers.add(globalExceptionHandler);
        }
    }

    /**
     * Starts the service on a free port of the loopback address.
     * @param propertiesFile the classpath properties file of the service.
     * @param extraComponents more Spring components of the service.
     * @return the started server.
     * @throws Exception if the server fails to start.
     */
    public static Server start(final String propertiesFile, final Class<?>... extraComponents) throws Exception
    {
        AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
        // addFirst puts this source ahead of the others, so the name given to start wins over a
        // system property or environment variable with the same key.
        context.getEnvironment().getPropertySources().addFirst(
                new MapPropertySource("example", Map.of(PROPERTIES_FILE, propertiesFile)));
        context.register(ExampleConfiguration.class);
        // The context is not refreshed here; extra components are registered next to
        // ExampleConfiguration and so join the same context as the item controller.
        for (Class<?> component : extraComponents)
        {
            context.register(component);
        }

        ServletContextHandler servletContext = new ServletContextHandler();
        servletContext.addServlet(new ServletHolder(new HostedDispatcherServlet(context)), "/");
        // Port 0 lets the operating system choose a free port, and binding the loopback address
        // keeps the service off other interfaces.
        Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        server.setHandler(servletContext);
        server.start();
        return server;
    }

    /**
     * Gets the base URL of a started server.
     * @param server the server.
     * @return its base URL.
     */
    public static String baseUrl(final Server server)
    {
        // The first connector is the one the Server constructor created for the loopback address;
        // its local port is the bound one only after start.
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public static void main(final String[] args) throws Exception
    {
        Server server = start("example.properties");
        try
        {
            // createURL joins the base URL and items with one slash, giving the /items path the
            // controller maps.
            HttpRestClient<Item> items = new HttpRestClient<>(
                    UrlHelper.createURL(baseUrl(server), "items").toString(), SerializationFormat.JSON);
            items.create(new Item("apples", 3));
            items.create(new Item("pears", 5));
            System.out.println("list: " + items.list(Item.class));
            System.out.println("get apples: " + items.get("apples", Item.class));
            items.update(new Item("apples", 7));
            System.out.println("updated apples: " + items.get("apples", Item.class));
            items.delete("pears");
            System.out.println("list after deleting pears: " + items.list(Item.class));
            try
            {
                // pears was deleted above, so found answers 404 and the client is expected to
                // raise NotFoundException for it.
                items.get("pears", Item.class);
            }
            catch (NotFoundException e)
            {
                System.out.println("get pears: NotFoundException: " + e.getMessage());
            }

            // A plain JDK client is used because no controller maps /unknown; the printed status
            // and body show how the service answers a path with no handler.
            HttpResponse<String> response = HttpClient.newHttpClient().send(
                    HttpRequest.newBuilder(URI.create(baseUrl(server) + "/unknown")).build(),
                    HttpResponse.BodyHandlers.ofString());
            System.out.println("GET /unknown: " + response.statusCode() + " " + response.body());
        }
        finally
        {
            // Stopping in finally releases the port and the server threads even when a call above
            // throws.
            server.stop();
        }
    }

    /**
     * Default private constructor
     */
    private RestExample()
    {

    }
}
