// Stand-in for the platform's transaction error, which the methods of CATTransactionManager declare.
package com.lanvebex.catjsystem.catjsytransaction;

public class CATTransactionException extends Exception
{
}
