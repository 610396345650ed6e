/*
 * Sends job entries as JMS object messages to a queue that is looked up through JNDI. The
 * constructor accepts only two queue types. It then opens and closes a connection once, so a bad
 * queue or factory binding fails when the proxy is built. Each addMessage call opens its own
 * connection, session and sender through connect and sends one message tagged with the entry's
 * service name. It then closes them in disconnect, even when sending fails.
 */
package com.esri.arcgis.discovery.ejb.util;

import com.esri.arcgis.discovery.ejb.ServerObjectEJBLogCode;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.PathFinder;

import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;

public class QueueProxy
{
  public static final String GERONIMO_GP_JOB_QUEUE_JNDI_NAME = "";
  public static final String GERONIMO_CACHE_JOB_QUEUE_JNDI_NAME = "";
  public static final String GERONIMO_QUEUE_CONNECTION_FACTORY_NAME = "";
  public static final String GP_JOBS_QUEUE = "";
  public static final String CACHE_JOBS_QUEUE = "";
  /**
   * These handles are overwritten by every connect call and closed by disconnect, so they only
   * ever describe the most recent connection.
   */
  private QueueSender sender = null;
  private QueueConnectionFactory connectionFactory = null;
  private QueueConnection connection = null;
  private QueueSession session = null;
  private Queue queue = null;
  private String queueType = null;
  private Logger logger = LoggerFactory.getServerLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
  /**
   * Filled once by the static initializer at the end of the class. Indexes 0 and 1 are the types
   * the constructor accepts, 4 and 5 the types connect matches, 3 and 6 queue names, 7 the factory
   * name, and 8 and 9 message property and type text.
   */
  private static final String[] strings;

  public QueueProxy(String qtype) throws Exception
  {
    Args.checkForNull(qtype);
    // Matching ignores case, and any other type is rejected before any JNDI lookup is made.
    if ((!qtype.equalsIgnoreCase(strings[1])) && (!qtype.equalsIgnoreCase(strings[0]))) {
      throw new Exception(ServerObjectEJBLogCode.UNSUPPORTED_QUEUE_TYPE.params(qtype).message());
    }
    this.queueType = qtype;
    // Connecting and disconnecting at once checks that the queue and factory resolve, so a
    // misconfigured proxy fails here rather than on its first send.
    connect();
    disconnect();
  }

  public void disconnect()
    throws Exception
  {
    try
    {
      // Each handle is null-checked because connect may stop partway, leaving later handles unset.
      if (this.sender != null) {
        this.sender.close();
      }
      if (this.connection != null) {
        this.connection.close();
      }
      if (this.session != null)
        this.session.close();
    }
    catch (Exception e)
    {
      // Close failures are only logged at debug level and never propagate, so the call in
      // addMessage's finally block cannot replace an exception thrown by the send.
      this.logger.debug(e.getMessage());
    }
  }

  public void addMessage(QueueMessage entry)
    throws Exception
  {
    try
    {
      // A fresh connection is made for every message, and the finally block releases it whether
      // creating, tagging or sending fails.
      connect();
      ObjectMessage objectMessage = this.session.createObjectMessage(entry);
      // The entry's fully qualified service name goes into a string property, which JMS message
      // selectors can filter on, and into the JMS type after a prefix.
      objectMessage.setStringProperty(strings[8], entry.getFQSN());
      objectMessage.setJMSType(strings[9] + entry.getFQSN() + "");
      this.sender.send(objectMessage);
    }
    finally
    {
      disconnect();
    }
  }

  private void connect() throws Exception
  {
    String qName = null;
    // The queue's JNDI name is chosen from the type stored by the constructor.
    if (this.queueType.equalsIgnoreCase(strings[5]))
      qName = strings[3];
    else if (this.queueType.equalsIgnoreCase(strings[4])) {
      qName = strings[6];
    }
    String connFactoryName = strings[7];
    Object ref = null;
    // The naming context is closed in finally even when a lookup throws; only the resolved queue
    // and factory outlive it.
    Context c = new InitialContext();
    try {
      Object objRef = c.lookup(qName);
      // A missing binding, or one that is not a Queue, is logged as severe and then thrown.
      if ((objRef == null) || (!(objRef instanceof Queue)))
      {
        this.logger.log(Level.SEVERE, ServerObjectEJBLogCode.QUEUE_CONN_FAILED.params(qName));
        throw new Exception(ServerObjectEJBLogCode.QUEUE_CONN_FAILED.params(qName).message());
      }
      this.queue = ((Queue)objRef);
      ref = c.lookup(connFactoryName);
    } finally {
      c.close();
    }
    // The factory binding is checked only after the context is closed, and a wrong binding is
    // reported as a factory connection failure.
    if ((ref == null) || (!(ref instanceof QueueConnectionFactory))) {
      this.logger.log(Level.SEVERE, ServerObjectEJBLogCode.QUEUE_CONN_FAILED.params(strings[2]));
      throw new Exception(ServerObjectEJBLogCode.CANNOT_CONNECT_QUEUE_CONN_FACTORY.params(connFactoryName).message());
    }
    this.connectionFactory = ((QueueConnectionFactory)ref);
    this.connection = this.connectionFactory.createQueueConnection();
    if (this.connection == null) {
      this.logger.log(Level.SEVERE, ServerObjectEJBLogCode.QUEUE_CONN_FAILED.params(qName));
      throw new Exception(ServerObjectEJBLogCode.QUEUE_CONN_FAILED.params(qName).message());
    }
    // The session is non-transacted with automatic acknowledgement, so a send needs no commit.
    this.session = this.connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    // The sender is bound to the queue resolved above, and addMessage needs both this session and
    // this sender to be set.
    this.sender = this.session.createSender(this.queue);
  }

  // Each character is XOR-ed with a five-value key chosen by its position.
  private static String decode(String s)
  {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int key;
      switch (i % 5) {
      case 0:
        key = 59;
        break;
      case 1:
        key = 28;
        break;
      case 2:
        key = 91;
        break;
      case 3:
        key = 65;
        break;
      default:
        key = 32;
        break;
      }
      chars[i] = (char)(chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  static
  {
    // This runs once at class load, so strings is filled before any constructor or connect call
    // reads it, keeping the same order as this list.
    String[] encoded = { "", "", "", "", "", "", "", "", "", "" };
    strings = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      strings[i] = decode(encoded[i]);
    }
  }
}
