/*
 * Tests that QueueProxy refuses an unknown queue type and that QueueMessage accepts only
 * serializable attribute values, each failing with its log-code message.
 */
package com.esri.arcgis.discovery.ejb.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.esri.arcgis.discovery.ejb.ServerObjectEJBLogCode;

import org.junit.Test;

public class QueueTest {

	@Test
	public void unsupportedQueueTypeIsRefused() {

		Exception e = assertThrows(Exception.class, () -> new QueueProxy("MailQueue"));
		assertEquals(ServerObjectEJBLogCode.UNSUPPORTED_QUEUE_TYPE.params("MailQueue").message(), e.getMessage());
	}

	@Test
	public void messageAttributesMustBeSerializable() throws Exception {

		QueueMessage message = new QueueMessage("Hydro/Rivers.GPServer");
		Exception e = assertThrows(Exception.class, () -> message.setAttribute(QueueMessage.REQ_PROPS, new Object()));
		assertEquals(ServerObjectEJBLogCode.ATTR_OBJECT_MUST_IMPL_SERIALIZEABLE.message(), e.getMessage());
		// After the refused value, a String attribute still sets and reads back, so the refusal
		// leaves the message usable.
		message.setAttribute(QueueMessage.JOB_ID, "j1");
		assertEquals("j1", message.getAttribute(QueueMessage.JOB_ID));
	}
}
