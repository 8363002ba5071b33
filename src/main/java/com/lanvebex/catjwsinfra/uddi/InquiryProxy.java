package com.lanvebex.catjwsinfra.uddi;

import com.lanvebex.catjwsinfra.uddi.model.BindingTemplateInfo;
import com.lanvebex.catjwsinfra.uddi.model.BusinessServiceInfo;
import com.lanvebex.catjwsinfra.uddi.model.PortTypeTModelInfo;

import java.util.Vector;

import org.uddi4j.UDDIException;
import org.uddi4j.client.UDDIProxy;
import org.uddi4j.datatype.Name;
import org.uddi4j.datatype.binding.BindingTemplate;
import org.uddi4j.datatype.binding.TModelInstanceInfo;
import org.uddi4j.datatype.service.BusinessService;
import org.uddi4j.datatype.tmodel.TModel;
import org.uddi4j.response.ServiceInfo;
import org.uddi4j.response.TModelInfo;
import org.uddi4j.transport.TransportException;
import org.uddi4j.util.CategoryBag;
import org.uddi4j.util.FindQualifier;
import org.uddi4j.util.FindQualifiers;
import org.uddi4j.util.KeyedReference;
import org.uddi4j.util.TModelBag;
import org.uddi4j.util.TModelKey;

/**
 * The inquiries of the UDDI dialogs, in the terms of WSDL published in UDDI: an interface is a
 * tModel of the WSDL entity type (category uddi-org:wsdl:types) "portType", whose overview URL is
 * its WSDL document; a service implements it when a tModel instance of its binding template is that
 * tModel, and the overview URL of the binding template's instance details is its WSDL document.
 */
public class InquiryProxy {

    /** Key of the tModel of the WSDL entity types (uddi-org:wsdl:types). */
    public static final String WSDL_TYPES_TMODEL_KEY = "uuid:6e090afa-33e5-36eb-81b7-1ca18373f457";

    /** The uddi4j proxy. */
    private final UDDIProxy _proxy;

    /**
     * @param proxy the uddi4j proxy of the registry
     */
    InquiryProxy(UDDIProxy proxy) {
        _proxy = proxy;
    }

    /**
     * Get the portType tModels of the registry.
     * @return vector of <code>PortTypeTModelInfo</code>
     */
    public Vector getPortTypeTModelInfos() throws UDDIException, TransportException {
        Vector infos = new Vector();
        // An empty key list skips the detail request, so a registry without portType tModels gives
        // an empty vector.
        Vector keys = findPortTypeTModelKeys(null);
        if (!keys.isEmpty()) {
            for (Object tModel : _proxy.get_tModelDetail(keys).getTModelVector()) {
                infos.add(portTypeTModelInfo((TModel)tModel));
            }
        }
        return infos;
    }

    /**
     * Get the key of the (first) portType tModel of a name.
     * @param name the exact name of the portType tModel
     * @return its key, or null when there is none
     */
    public String getPortTypeTModelKey(String name) throws UDDIException, TransportException {
        Vector keys = findPortTypeTModelKeys(name);
        // When several portType tModels share the name, the first key the registry returns is
        // used.
        return keys.isEmpty() ? null : (String)keys.firstElement();
    }

    /**
     * Get a tModel.
     * @param tModelKey the key of the tModel
     * @return the tModel, or null when the registry has none of that key
     */
    public PortTypeTModelInfo getPortTypeTModelInfo(String tModelKey) throws UDDIException, TransportException {
        Vector tModels = _proxy.get_tModelDetail(tModelKey).getTModelVector();
        return tModels.isEmpty() ? null : portTypeTModelInfo((TModel)tModels.firstElement());
    }

    /**
     * Get the business services of the registry.
     * @return vector of <code>BusinessServiceInfo</code>
     */
    public Vector getBusinessServices() throws UDDIException, TransportException {
        return getBusinessServices(null);
    }

    /**
     * Get the business services implementing an interface.
     * @param portTypeTModelKey the key of the portType tModel of the interface, null for every service
     * @return vector of <code>BusinessServiceInfo</code>
     */
    public Vector getBusinessServices(String portTypeTModelKey) throws UDDIException, TransportException {
        Vector names = new Vector();
        // "%" is the UDDI wildcard, so the name does not restrict the search; only the tModel bag,
        // when given, does.
        names.add(new Name("%"));
        TModelBag tModelBag = null;
        // With a null key the bag stays null and no tModel criterion is sent.
        if (portTypeTModelKey != null) {
            tModelBag = new TModelBag();
            tModelBag.add(new TModelKey(portTypeTModelKey));
        }
        Vector serviceKeys = new Vector();
        for (Object info : _proxy.find_service(null, names, null, tModelBag, null, 0).getServiceInfos().getServiceInfoVector()) {
            serviceKeys.add(((ServiceInfo)info).getServiceKey());
        }
        Vector services = new Vector();
        if (!serviceKeys.isEmpty()) {
            // The portType keys are fetched once for all services of this call, not once per
            // service.
            Vector portTypeKeys = findPortTypeTModelKeys(null);
            for (Object service : _proxy.get_serviceDetail(serviceKeys).getBusinessServiceVector()) {
                BusinessService s = (BusinessService)service;
                services.add(new BusinessServiceInfo(s.getServiceKey(), s.getDefaultNameString(), bindingTemplateInfo(s, portTypeKeys)));
            }
        }
        return services;
    }

    /**
     * Get the (first) binding template of a business service.
     * @param serviceKey the key of the service
     * @return its binding template, or null when the service or its binding template does not exist
     */
    public BindingTemplateInfo getBindingTemplate(String serviceKey) throws UDDIException, TransportException {
        Vector services = _proxy.get_serviceDetail(serviceKey).getBusinessServiceVector();
        // Every call also lists all portType keys again, one more registry round trip.
        return services.isEmpty() ? null : bindingTemplateInfo((BusinessService)services.firstElement(), findPortTypeTModelKeys(null));
    }

    /**
     * The keys of the portType tModels, of a name or all of them.
     */
    private Vector findPortTypeTModelKeys(String name) throws UDDIException, TransportException {
        CategoryBag categoryBag = new CategoryBag();
        // Restricts the search to tModels classified as portType in the WSDL types taxonomy.
        categoryBag.add(new KeyedReference("uddi-org:wsdl:types", "portType", WSDL_TYPES_TMODEL_KEY));
        FindQualifiers qualifiers = new FindQualifiers();
        // The name must match exactly, not as a prefix; with a null name every portType tModel is
        // listed.
        qualifiers.add(new FindQualifier(FindQualifier.exactNameMatch));
        Vector keys = new Vector();
        for (Object info : _proxy.find_tModel(name, categoryBag, null, qualifiers, 0).getTModelInfos().getTModelInfoVector()) {
            keys.add(((TModelInfo)info).getTModelKey());
        }
        return keys;
    }

    private static PortTypeTModelInfo portTypeTModelInfo(TModel tModel) {
        // A tModel without an overview document gets a null WSDL URL.
        return new PortTypeTModelInfo(tModel.getTModelKey(), tModel.getNameString(),
            tModel.getOverviewDoc() != null ? tModel.getOverviewDoc().getOverviewURLString() : null);
    }

    /**
     * The first binding template of the service: the first of its tModel instances that is a
     * portType tModel, and the first overview URL of their instance details.
     */
    private static BindingTemplateInfo bindingTemplateInfo(BusinessService service, Vector portTypeKeys) {
        // A service without binding templates gives null binding info rather than an empty one, so
        // callers must check for it.
        if (service.getBindingTemplates() == null || service.getBindingTemplates().size() == 0) {
            return null;
        }
        // Binding templates after the first are ignored.
        BindingTemplate template = service.getBindingTemplates().get(0);
        String portTypeKey = null, url = null;
        if (template.getTModelInstanceDetails() != null) {
            for (Object instance : template.getTModelInstanceDetails().getTModelInstanceInfoVector()) {
                TModelInstanceInfo info = (TModelInstanceInfo)instance;
                // Only instances whose key is a known portType tModel count as the interface; the
                // first match wins.
                if (portTypeKey == null && portTypeKeys.contains(info.getTModelKey())) {
                    portTypeKey = info.getTModelKey();
                }
                // The URL comes from the first instance with an overview document, which need not
                // be the portType instance.
                if (url == null && info.getInstanceDetails() != null && info.getInstanceDetails().getOverviewDoc() != null) {
                    url = info.getInstanceDetails().getOverviewDoc().getOverviewURLString();
                }
            }
        }
        return new BindingTemplateInfo(portTypeKey, url);
    }
}
