// Stand-in for a C++ application server: it does what that process does for the dispatcher, with the
// native library of its components loaded, binding a ServerListener to the dispatcher's host and port
// with the credential given, then serving the requests of the dispatcher through the stubs of its C++
// components.
package com.lanvebex.cppserver;

import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;
import com.lanvebex.catjwsinfra.catjwsicppdispatcher.ServerListener;

import java.io.File;

public class CppServer
{
    /**
     * args: dispatcher host, dispatcher port, and an optional credential.
     */
    public static void main(String[] args) throws Exception
    {
        System.loadLibrary("CATJWSApiCppJni");
        CATSession.setCurrentSession(new CATSession(new CATEnvironment((File) null)));
        ServerListener.bind(args[0], Integer.parseInt(args[1]), args.length > 2 ? args[2] : null);
        System.out.println("CppServer bound to " + args[0] + ":" + args[1]);
    }
}
