/*
 * Encodes a compliance record as two named fields: its privacy context, and a product-id origin
 * that is always written as EVENT_OVERRIDE whatever the input holds.
 */
package unnamed;

import java.io.IOException;

public final class PrivacyContextEncoder implements ObjectEncoder {
    public static final PrivacyContextEncoder INSTANCE = new PrivacyContextEncoder();
    public static final FieldDescriptor PRIVACY_CONTEXT_KEY;
    public static final FieldDescriptor PRODUCT_ID_ORIGIN_KEY;

    static {
        PRIVACY_CONTEXT_KEY = FieldDescriptor.of("privacyContext");
        PRODUCT_ID_ORIGIN_KEY = FieldDescriptor.of("productIdOrigin");
    }

    @Override
    public final void encode(final Object o, final Object o2) throws IOException {
        // Both casts throw ClassCastException on other types. The record must also be a
        // ComplianceInfoValue to reach its privacyContext field.
        final ComplianceInfo info = (ComplianceInfo) o;
        final ObjectWriter objectWriter = (ObjectWriter) o2;
        objectWriter.add(PrivacyContextEncoder.PRIVACY_CONTEXT_KEY, ((ComplianceInfoValue) info).privacyContext);
        objectWriter.add(PrivacyContextEncoder.PRODUCT_ID_ORIGIN_KEY, ProductIdOrigin.EVENT_OVERRIDE);
    }
}
