package com.lanvebex.examples;

import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;
import com.lanvebex.catjwsinfra.CATServiceManager;
import com.lanvebex.catjwsinfra.CATServiceUtilities;
import com.lanvebex.catjwsinfra.jnibridge.CppEnvironmentJni;

import java.io.File;

/**
 * Takes the environment of the C++ side, then finds a C++ example service and calls it: by default
 * the one that runs in this process through its stub, or the one of the id given, such as
 * urn:CATJWSExamples:CppRemoteExampleService, which runs in the C++ servers of the dispatcher.
 */
public class CppExampleClient
{
    static final String SERVICE_ID = "urn:CATJWSExamples:CppExampleService";

    public static void main(String[] args) throws Exception
    {
        // The C++ side's environment is set up before it is read, so the printed CATInstallPath
        // comes from it.
        new CppEnvironmentJni().setup();
        System.out.println("C++ environment: CATInstallPath="
            + CATServiceUtilities.getInstance().getCurrentEnvironment().getValue("CATInstallPath", null));

        // A current session must exist before findService; its environment is built from a null
        // file.
        CATSession.setCurrentSession(new CATSession(new CATEnvironment((File) null)));
        // The first argument, when given, replaces the default service id.
        String id = args.length > 0 ? args[0] : SERVICE_ID;
        ICppExampleService service = (ICppExampleService)CATServiceManager.getInstance().findService(id);
        if (service == null)
        {
            System.err.println("Service " + id + " not found");
            System.exit(1);
        }
        System.out.println("findService: " + service.getClass().getName());
        System.out.println("greet: " + service.greet("Ada"));
        System.out.println("multiply: " + service.multiply(6, 7));
        System.out.println("multiply: " + service.multiply(7, 8));
        // This checks whether a second lookup of the same id gives back the very same object.
        System.out.println("cached: " + (service == CATServiceManager.getInstance().findService(id)));
    }
}
