package com.lanvebex.catjwsinfra.transport.soap;

import com.lanvebex.catjwsinfra.catjwsitools.model.IMethod;

/**
 * One call of a method: its arguments (holders for the out parameters) and, once answered, its
 * return value.
 */
public class Response
{
    private IMethod _method;
    private Object[] _params;
    private Object _returnParam;

    public Response(IMethod method, Object[] params)
    {
        _method = method;
        // The array is kept as given, not copied, so changes to its elements show through
        // getParams.
        _params = params;
    }

    public IMethod getMethod()
    {
        return _method;
    }

    public Object[] getParams()
    {
        return _params;
    }

    public Object getReturnParam()
    {
        return _returnParam;
    }

    /**
     * Null until the call is answered, and also for a void method, whose invoke returns null.
     */
    public void setReturnParam(Object returnParam)
    {
        _returnParam = returnParam;
    }
}
