/*
 * Tests ServiceCatalogBean against a temporary server home. Each test points discovery.home at a
 * fresh folder holding the catalog WSDL and two service configs, one at the root and one in the
 * Hydro folder. It then drives the bean with WSDL and SOAP requests and checks the bodies it
 * returns. The bean's session context is a proxy on which every call fails.
 */
package com.esri.arcgis.discovery.ejb.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.esri.arcgis.discovery.RequestTarget;
import com.esri.arcgis.discovery.SoapRequest;
import com.esri.arcgis.discovery.TestHome;
import com.esri.arcgis.discovery.WsdlRequest;
import com.esri.arcgis.discovery.ejb.ArcGISServiceException;
import com.esri.arcgis.discovery.ejb.ServerObjectEJBLogCode;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.ejb.SessionContext;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServiceCatalogBeanTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    private ServiceCatalogBean bean;

    @Before
    public void deploy() throws Exception {
        // Set before the bean is built, because the files below are laid under this home; it is a
        // JVM-wide property, so it stays set for later tests in the same JVM.
        System.setProperty("discovery.home", home.getRoot().getPath());
        // The relative path resolves against the working directory, so the test must run from the
        // project root.
        TestHome.write(home.getRoot(), "XmlSchema/ServiceCatalog.wsdl", Files.readString(Paths.get("XmlSchema/ServiceCatalog.wsdl")));
        TestHome.write(home.getRoot(), "config-store/services/Roads.MapServer.json", "{\"serviceName\":\"Roads\",\"type\":\"MapServer\"}");
        // The nested config is expected to appear as service Hydro/Rivers and as folder Hydro.
        TestHome.write(home.getRoot(), "config-store/services/Hydro/Rivers.GPServer.json", "{\"serviceName\":\"Rivers\",\"type\":\"GPServer\"}");
        bean = new ServiceCatalogBean();
        // the EJB API's SessionContext: a name it lacks is an IllegalArgumentException
        bean.sc = (SessionContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { SessionContext.class },
                (proxy, method, args) -> { throw new IllegalArgumentException("No entry " + args[0]); });
        bean.postConstruct();
    }

    private String call(String operation) throws ArcGISServiceException {
        SoapRequest request = new SoapRequest(RequestTarget.SERVER_OBJECT);
        // Sends an empty element named after the operation, in the urn:ServiceCatalog namespace,
        // as the SOAP body.
        request.setSoapRequest(TestHome.soap("<" + operation + " xmlns=\"urn:ServiceCatalog\"/>"));
        return bean.handleRequest(request).getBody();
    }

    @Test
    public void wsdlRequestGetsTheCatalogWsdlAtItsUrl() throws Exception {
        String wsdl = bean.handleRequest(new WsdlRequest("http://localhost/catalog")).getBody();
        // The bean is expected to write the requested URL into the WSDL's location attribute.
        assertTrue(wsdl, wsdl.contains("location=\"http://localhost/catalog\"") && wsdl.contains("GetServiceDescriptions"));
    }

    @Test
    public void soapOperationsAreAnsweredFromTheConfigStore() throws Exception {
        String services = call("GetServiceDescriptions");
        assertTrue(services, services.contains("<Name>Roads</Name><Type>MapServer</Type>")
                && services.contains("<Name>Hydro/Rivers</Name><Type>GPServer</Type>"));
        assertTrue(call("GetFolders").contains("<GetFoldersResponse xmlns=\"urn:ServiceCatalog\"><Folder>Hydro</Folder></GetFoldersResponse>"));
    }

    @Test
    public void unknownOperationFailsAndTheNextRequestIsAnswered() throws Exception {
        // The unsupported operation must fail with the UNSUPPORTED_OPERATION message for its name,
        // and the GetFolders call that follows must still be answered.
        ArcGISServiceException e = assertThrows(ArcGISServiceException.class, () -> call("DeleteService"));
        assertTrue(e.getMessage(), e.getMessage().contains(ServerObjectEJBLogCode.UNSUPPORTED_OPERATION.params("DeleteService").message()));
        assertTrue(call("GetFolders").contains("<Folder>Hydro</Folder>"));
        // answered after the bean recreated its context on the ConnectException
        assertTrue(Files.readString(home.getRoot().toPath().resolve("logs/server.log")).contains(" SEVERE 8011 "));
    }
}
