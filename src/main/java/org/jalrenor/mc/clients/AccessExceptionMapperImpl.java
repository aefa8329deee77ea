/*
 * Concrete subclass that Mappers.getMapper in BaseJpdClient loads by its Impl suffix.
 */
package org.jalrenor.mc.clients;

class AccessExceptionMapperImpl extends AccessExceptionMapper {
}
