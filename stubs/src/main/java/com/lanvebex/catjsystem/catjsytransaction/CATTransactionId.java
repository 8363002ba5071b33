// Stand-in for the platform's CATTransactionId: one transaction of the host, holding the listeners
// told of its commit.
package com.lanvebex.catjsystem.catjsytransaction;

import java.util.ArrayList;
import java.util.List;

public class CATTransactionId
{
    final List<CATTransactionListener> listeners = new ArrayList<>();
}
