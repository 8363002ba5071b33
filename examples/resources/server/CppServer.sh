#!/bin/sh
# Started by the server manager: the C++-server stand-in, connecting back to the dispatcher at $1:$2
# with the credential $3; the class path and install path come from the server manager's environment.
exec java -Djava.library.path=target/native -cp "$CLASSPATH" com.lanvebex.cppserver.CppServer "$@"
