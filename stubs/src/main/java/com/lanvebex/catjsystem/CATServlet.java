// Stand-in for the platform's servlet interface: the application that the host hands each request to.
package com.lanvebex.catjsystem;

import java.io.IOException;

public interface CATServlet
{
    void service(CATServletRequest request) throws IOException;
}
