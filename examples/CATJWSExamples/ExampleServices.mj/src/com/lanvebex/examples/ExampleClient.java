/*
 * Runs the example service through the service manager: it sets a session, finds the service by
 * its id and exits with status 1 when none is found, then calls each method with chosen inputs,
 * including special characters, null, a holder, repeated and null array entries, and a refused
 * negative number. The Replica call runs only over SOAP, and the end narrows the services by
 * categories and calls one through its proxy.
 */
package com.lanvebex.examples;

import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;
import com.lanvebex.catjsystem.catjsyreplica.Element;
import com.lanvebex.catjsystem.catjsyreplica.Replica;
import com.lanvebex.catjwsinfra.CATServiceException;
import com.lanvebex.catjwsinfra.CATServiceManager;
import com.lanvebex.catjwsinfra.CategorizedService;
import com.lanvebex.catjwsinfra.catjwsitype.StringArrayHolder;

import java.io.File;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.TimeZone;

/**
 * Looks the example service up in the directory that CATJWSServiceDirectory names, and calls it,
 * over the SOAP transport when the system property CATJWS_TRANSPORT_SOAP is true.
 */
public class ExampleClient
{
    static final String SERVICE_ID = "urn:CATJWSExamples:ExampleService";

    public static void main(String[] args) throws Exception
    {
        // Set first because CATServiceUtilities takes the environment of the current session
        // before any other.
        CATSession.setCurrentSession(new CATSession(new CATEnvironment((File) null)));
        CATServiceManager manager = CATServiceManager.getInstance();

        IExampleService service = (IExampleService)manager.findService(SERVICE_ID);
        if (service == null)
        {
            System.err.println("Service " + SERVICE_ID + " not found");
            System.exit(1);
        }
        System.out.println("findService: " + service);
        System.out.println("getInterface: " + manager.getInterface(SERVICE_ID));

        System.out.println("greet: " + service.greet("Ada"));
        System.out.println("greet: " + service.greet("<Ann & \"Bo\">"));
        // With the example implementation a null name gives "Hello, null!".
        System.out.println("greet: " + service.greet(null));
        // With the example implementation the sum is 1 + 2 + 39 = 42.
        System.out.println("sum: " + service.sum(new int[] { 1, 2, 39 }));

        Measure measure = new Measure();
        measure.setLabel("rain");
        measure.setValues(new double[] { 1.5, 2.25 });
        GregorianCalendar date = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        date.setTimeInMillis(1700000000000L);
        measure.setDate(date);
        // The example implementation multiplies each value by 3 and moves the date 3 days: label
        // "rain x3", values [4.5, 6.75], and 1700000000000 + 3 × 86400000 = 1700259200000 ms.
        Measure scaled = service.scale(measure, 3);
        System.out.println("scale: " + scaled.getLabel() + " " + Arrays.toString(scaled.getValues()) + " "
            + scaled.getDate().getTimeInMillis());

        StringArrayHolder words = new StringArrayHolder(new String[] { "one", "two", "three" });
        // The holder is changed in place: the example implementation leaves {"eerht", "owt",
        // "eno"} in it and returns true.
        System.out.println("reverse: " + service.reverse(words) + " " + Arrays.toString(words.getValue()));
        System.out.println("addDays: " + service.addDays(date, 2).getTimeInMillis());

        // Reversed, the array is {null, measure, measure}: the first print shows null, and the
        // last check shows whether the two entries that held one object still do after the call.
        Measure[] swapped = service.swap(new Measure[] { measure, measure, null });
        System.out.println("swap: " + swapped[0] + " " + swapped[1].getLabel() + " same object: " + (swapped[1] == swapped[2]));

        if ("true".equalsIgnoreCase(System.getProperty("CATJWS_TRANSPORT_SOAP")))
        {
            Element root = new Element("urn:example:parts", "part");
            Element name = new Element("urn:example:parts", "name");
            name.setText("bolt < nut");
            root.addChild(name);
            Element annotated = service.annotate(new Replica(root)).getRoot();
            System.out.println("annotate: " + annotated.getName() + " elements=" + annotated.getAttributes().get("elements")
                + " " + annotated.getChildren().get(0).getName() + "=" + annotated.getChildren().get(0).getText());
        }

        try
        {
            // The example implementation refuses -5 at index 1 with error code 1 and arguments
            // "-5" and "1", before any sum is returned.
            service.sum(new int[] { 4, -5 });
        }
        catch (CATServiceException e)
        {
            System.out.println("sum refused: code " + e.getErrorCode() + ": " + e.getMessage() + " "
                + Arrays.toString(e.getErrorArguments()));
        }

        Hashtable categories = new Hashtable();
        categories.put("domain", "examples");
        System.out.println("findServices domain=examples: " + manager.findServices(categories));
        categories.put("level", "basic");
        System.out.println("findServices domain=examples level=basic: " + manager.findServices(categories));
        categories.put("level", "expert");
        System.out.println("findServices domain=examples level=expert: " + manager.findServices(categories));
        categories.remove("level");
        // get(0) needs at least one service of domain examples; on an empty Vector it throws
        // ArrayIndexOutOfBoundsException.
        IExampleService found = (IExampleService)((CategorizedService)manager.findServices(categories).get(0)).getProxy();
        System.out.println("getProxy: " + found.greet("Bob"));
    }
}
