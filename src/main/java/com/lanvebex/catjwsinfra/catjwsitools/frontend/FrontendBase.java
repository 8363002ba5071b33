package com.lanvebex.catjwsinfra.catjwsitools.frontend;

import com.lanvebex.catjwsinfra.catjwsitools.model.IModel;

import java.util.Map;

/**
 * Base for frontends; keeps the FrontendSpec given at construction for subclasses in this package.
 */
public abstract class FrontendBase implements IFrontend {
    //save the FrontendSpec object.
    FrontendSpec _spec;

    /**
     * constructor
     */
    public FrontendBase(FrontendSpec spec) {
        _spec = spec;
    }

    /**
     * Called with a raw Map of options; implementations report bad options through
     * FrontendException.
     */
    abstract public void setOptions(java.util.Map options) throws FrontendException;

    /**
     * Parse the artifacts.
     * @return a model instance
     * @throws FrontendException parse error
     */
    abstract public IModel parse(String[] artifactLocations) throws FrontendException;
    
}
