/*
 * Copies the response into a LifecycleLinkResult builder, using WARM when the storage type is null
 * and reading serviceId from the nested cold link.
 */
package org.jalrenor.mc.clients.lifecycle;

public class LifecycleLinkMapperImpl implements LifecycleLinkMapper {

	@Override
	public LifecycleLinkResult map(LifecycleLinkResponseDto dto) {
		// A null response maps to null, not to a WARM result.
		if ( dto == null ) {
			return null;
		}

		LifecycleLinkResult.LifecycleLinkResultBuilder lifecycleLinkResult = LifecycleLinkResult.builder();

		if ( dto.getStorageType() != null ) {
			lifecycleLinkResult.storageType( dto.getStorageType() );
		}
		else {
			lifecycleLinkResult.storageType( LifecycleLinkResult.StorageType.WARM );
		}
		lifecycleLinkResult.serviceId( dtoColdLinkServiceId( dto ) );

		return lifecycleLinkResult.build();
	}

	/**
	 * Reads the nested value without risking a NullPointerException: a missing cold link gives a
	 * null serviceId.
	 */
	private String dtoColdLinkServiceId(LifecycleLinkResponseDto lifecycleLinkResponseDto) {
		LifecycleLinkResponseDto.ColdLink coldLink = lifecycleLinkResponseDto.getColdLink();
		if ( coldLink == null ) {
			return null;
		}
		return coldLink.getServiceId();
	}
}
