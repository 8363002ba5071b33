package com.lanvebex.catjwsinfra.catjwsitools.frontend.java;

import com.lanvebex.catjsystem.catjsyreplica.Replica;
import com.lanvebex.catjwsinfra.CATServiceException;

/**
 * Fixture whose source the compiler reads.
 */
public interface ReplicaFixture
{
    /**
     * Copies a part.
     * @param part the part to copy
     * @replica part PartSchema:Part
     * @replica return PartSchema:Part
     * @see Replica
     */
    Replica copy(Replica part, int count) throws CATServiceException;
}
