/*
 * Implements the list mapping. A null list gives null; otherwise each element maps in order
 * through the single-license method, so null elements become null entries.
 */
package org.jalrenor.mc.clients.license;

import java.util.ArrayList;
import java.util.List;

class LicenseMapperImpl extends LicenseMapper {

    @Override
    public List<License> map(List<LicenseSetJson.LicenseJson> licenseJsons) {
        if ( licenseJsons == null ) {
            return null;
        }

        List<License> list = new ArrayList<License>( licenseJsons.size() );
        for ( LicenseSetJson.LicenseJson licenseJson : licenseJsons ) {
            list.add( map( licenseJson ) );
        }

        return list;
    }
}
