// Stand-in for the platform's CATTransactionListener: told before and after its transaction ends.
package com.lanvebex.catjsystem.catjsytransaction;

public interface CATTransactionListener
{
    void beforeCompletion();

    void afterCompletion(int state);
}
