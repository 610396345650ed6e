/*
 * Serves catalog requests for an EJB container. WSDL requests are answered locally from the
 * request URL and the XML schema directory. Every other request is passed to a remote utility
 * object that lives inside a server context. postConstruct creates that context and object through
 * initialize, and preDestroy frees them through release. handleRequest rebuilds the pair when it
 * has been dropped, retries once after a lost connection, and releases it after other remote
 * failures.
 */
package com.esri.arcgis.discovery.ejb.impl;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.WsdlRequest;
import com.esri.arcgis.discovery.WsdlResponse;
import com.esri.arcgis.discovery.catalog.RemoteCatalog;
import com.esri.arcgis.discovery.ejb.ArcGISServerEJBException;
import com.esri.arcgis.discovery.ejb.ArcGISServiceException;
import com.esri.arcgis.discovery.ejb.GISService;
import com.esri.arcgis.discovery.ejb.ServerObjectEJBLogCode;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.servicelib.AGSCapacityException;
import com.esri.arcgis.discovery.servicelib.AGSException;
import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.servicelib.ServerContext;
import com.esri.arcgis.discovery.servicelib.ServerContextFactory;
import com.esri.arcgis.discovery.servicelib.ServerContextType;
import com.esri.arcgis.discovery.servicelib.UtilityObject;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.StringUtil;
import com.esri.arcgis.discovery.util.WSDLUtil;

import java.io.File;
import java.rmi.ConnectException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;
import javax.ejb.SessionContext;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

public class ServiceCatalogBean implements GISService {
    /**
     * Resolved by initialize from the bean environment and upper-cased; it selects both the
     * context type and the instance count per context.
     */
    private String isolationLevel;
    /**
     * Created by initialize and released by release; utilityObject is created inside this context,
     * so the two are set and cleared together.
     */
    private ServerContext serverContext;
    /**
     * A null value tells handleRequest that it must call initialize before forwarding a request.
     */
    private UtilityObject utilityObject;
    /**
     * Injected by the container after construction, so the null assigned in the constructor is
     * replaced before postConstruct runs.
     */
    @Resource
    public SessionContext sc;
    public static final String ISOLATION_LEVEL_PROP = "";
    public static final String MAX_INST_PER_CTXT_PROP = "";
    public static final String ISOLATION_LEVEL_LOW = "";
    public static final String ISOLATION_LEVEL_HIGH = "";
    public static final String ISOLATION_LEVEL_IN_PROC = "";
    private Logger logger;

    public ServiceCatalogBean() {
        isolationLevel = null;
        serverContext = null;
        utilityObject = null;
        sc = null;
        logger = LoggerFactory.getServerLogger(
                PathFinder.getDefaultLogHomeDir(),
                PathFinder.getEtcDir(false),
                PathFinder.getDefaultStatsDir());
    }

    @PostConstruct
    public void postConstruct()
    {
        // Lifecycle callbacks cannot throw checked exceptions, so any failure to build the context
        // is wrapped in an unchecked exception.
        try {
            initialize();
        }
        catch(Exception e) {
            throw new ArcGISServerEJBException(e);
        }
    }

    @PreDestroy
    public void preDestroy()
    {
        release();
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.NEVER)
    public Response handleRequest(Request request)
        throws ArcGISServiceException
    {
        Response response;
        try
        {
            // WSDL requests are checked first, so they are answered even when no server context
            // exists.
            if(request instanceof WsdlRequest)
                return handleWsdlRequest((WsdlRequest)request);
            // utilityObject is null after a RemoteException caused release, so the next request
            // rebuilds the context here; if initialize fails, the generic catch below reports it.
            if (utilityObject==null)
            {
                logger.log(Level.SEVERE,
                        ServerObjectEJBLogCode
                                .SO_INSTANCE_CRASHED.params(
                                        stringTable[18]));
                initialize();
            }
            response = utilityObject.handleRequest(request);
        } catch (ConnectException e){
            return handleConnectException(request, e);
        }
        catch(RemoteException e)
        {
            logger.log(
                    Level.SEVERE,
                    ServerObjectEJBLogCode
                    .REQUEST_PROCESSING_FAILED.params(
                            stringTable[17]));
            logger.debug(e);
            // Dropping the context here makes the next call rebuild it through the null check
            // above.
            release();
            throw new ArcGISServiceException(
                    ServerObjectEJBLogCode
                    .REQUEST_PROCESSING_FAILED.params(
                            stringTable[19]).message() + e);
        }
        catch(Exception e)
        {
            // Failures that are not remote keep the current context and are only logged and
            // rethrown.
            LogCode logCode = ServerObjectEJBLogCode
                    .REQUEST_PROCESSING_FAILED.params(
                            stringTable[20]);
            logger.log(Level.SEVERE, logCode, e);
            throw new ArcGISServiceException(logCode, e);
        }
        return response;
    }

    protected Response handleWsdlRequest(WsdlRequest request)
        throws Exception
    {
        String requestUrl = request.getRequestURL();
        // The separator is appended so that WSDLUtil receives a directory path ending in a
        // separator.
        String xmlSchemaDir = PathFinder.getXmlSchemaDir() + File.separator;
        String wsdl = WSDLUtil.getWSDLForServiceCatalog(requestUrl,
                xmlSchemaDir);
        return new WsdlResponse(wsdl);
    }

    private void initialize()
        throws AGSException, AGSCapacityException, RemoteException
    {
        boolean flag = GPServerBean.controlFlag;
        // Runs before the lookup, so it logs the previous level, which is null on the first call.
        logger.debug(stringTable[4] + isolationLevel + "");
        try {
            // An IllegalArgumentException from the lookup means the entry is absent; that case is
            // logged as a warning and treated like null.
            isolationLevel = (String)sc.lookup(stringTable[14]);
            isolationLevel = StringUtil.normalize(isolationLevel,
                    StringUtil.UPPER);
        } catch (IllegalArgumentException e) {
            logger.log(
                    Level.WARNING,
                    ServerObjectEJBLogCode
                    .MISSING_ISOLATION_LEVEL_PROPERTY.params(
                            stringTable[5]));
            isolationLevel = null;
        }
        // A missing level gets one default; a value matching none of the three recognized levels
        // gets another, or the first default when the GPServerBean flag is set.
        if(isolationLevel == null) {
            isolationLevel = stringTable[9];
        } else if(!isolationLevel.equalsIgnoreCase(stringTable[6])
                && !isolationLevel.equalsIgnoreCase(stringTable[15])
                && !isolationLevel.equalsIgnoreCase(stringTable[13])) {
            // Unrecognized level: fall back to a default one
            isolationLevel = stringTable[11];
            if(flag)
                isolationLevel = stringTable[9];
        }
        // Only the level compared here uses more than one instance: 8 by default, or the parsed
        // environment value, so "12" gives 12. A non-numeric value or a failed lookup silently
        // keeps 8.
        int maxInstPerContext = 1;
        if(isolationLevel.equals(stringTable[10]))
        {
            maxInstPerContext = 8;
            try {
                String maxIPCStr = (String)sc.lookup(stringTable[7]);
                if(maxIPCStr != null)
                    maxInstPerContext = (int)Long.parseLong(maxIPCStr);
            } catch (Exception e) {
            }
        }
        logger.debug(stringTable[16]);
        // High isolation is the fallback. The in-process level gives INPROC unless the flag is set
        // and the level also matches the low level, and the low level alone gives LOW_ISOLATION.
        ServerContextType contextType = ServerContextType.HIGH_ISOLATION;
        if(isolationLevel.equalsIgnoreCase(stringTable[8])) {
            contextType = ServerContextType.INPROC;
            if(flag && isolationLevel.equalsIgnoreCase(stringTable[2]))
                contextType = ServerContextType.LOW_ISOLATION;
        } else if(isolationLevel.equalsIgnoreCase(stringTable[2])) {
            contextType = ServerContextType.LOW_ISOLATION;
        }
        List authorizations = new ArrayList();
        authorizations.add(stringTable[1]);
        // serverContext is assigned only if createContext returns, so a failure here leaves the
        // earlier field value untouched.
        serverContext = ServerContextFactory.createContext(contextType,
                maxInstPerContext, EsriProductCode.SERVER, stringTable[12],
                authorizations);
        logger.debug(stringTable[3]);
        // This runs after the context exists; if it throws, serverContext is already replaced
        // while utilityObject keeps its earlier value.
        utilityObject = serverContext
                .createUtilityObject(
                        RemoteCatalog.class.getName(),
                        null);
    }

    private void release()
    {
        logger.debug(stringTable[0]);
        // If shutdown reports a lost connection, the remote side is treated as gone, so
        // serverContext.release is skipped and only the references are dropped.
        if(utilityObject != null)
            try {
                utilityObject.shutdown();
            } catch (ConnectException e){
                utilityObject = null;
                serverContext = null;
                return;
            } catch(Exception ignored) { }
        utilityObject = null;
        if(serverContext != null)
        {
            try {
                // Release errors are ignored, so the fields are always cleared and the next
                // initialize starts fresh.
                serverContext.release();
            } catch(Exception ignored) { }
            serverContext = null;
        }
    }

    // The remote instance went away: log it, recreate the context and retry once
    private Response handleConnectException(Request req, ConnectException ce)
        throws ArcGISServiceException
    {
        // The retry calls initialize without first releasing the old context. A second failure is
        // wrapped and thrown with no further retry.
        logger.log(Level.SEVERE, ServerObjectEJBLogCode
                .SO_INSTANCE_CRASHED.params(stringTable[21]));
        try {
            initialize();
            return utilityObject.handleRequest(req);
        } catch(Exception e) {
            throw new ArcGISServiceException(e);
        }
    }



    /**
     * Filled once by the static initializer below and indexed by position throughout the bean.
     */
    private static final String[] stringTable;

    // Decodes the XOR-encoded message strings
    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", ""
        };
        stringTable = new String[encoded.length];

        for (int index = 0; index < encoded.length; index ++)
        {
            char[] string = encoded[index].toCharArray();

            for (int i = 0, j = string.length; i < j; i ++)
            {
                // The key depends on the character's position modulo 5, so index 7 uses the key at
                // case 2 and index 10 starts the cycle again.
                switch (i % 5)
                {
                    case 0: string[i] = (char)(string[i] ^ 0x53); break;
                    case 1: string[i] = (char)(string[i] ^ 0x76); break;
                    case 2: string[i] = (char)(string[i] ^ 0x59); break;
                    case 3: string[i] = (char)(string[i] ^ 0x66); break;
                    default: string[i] = (char)(string[i] ^ 0x69); break;
                }
            }

            // Interning lets equal decoded strings share one instance.
            stringTable[index] = new String(string).intern();
        }
    }
}
