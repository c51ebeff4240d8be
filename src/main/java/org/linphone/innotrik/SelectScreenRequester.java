/*
 * Each instance keeps its own Jackson ObjectMapper in a private field.
 */
package org.linphone.innotrik;

import com.fasterxml.jackson.databind.ObjectMapper;

public class SelectScreenRequester {

  private ObjectMapper mapper = new ObjectMapper();
}
