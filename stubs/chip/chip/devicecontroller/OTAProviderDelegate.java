// Stand-in for Google's CHIP controller (not served): the app's OTA provider; a device that was told
// of the provider (AnnounceOTAProvider) calls it, as OTA requestor, in the order of the methods below.
package chip.devicecontroller;

public interface OTAProviderDelegate {
    QueryImageResponse handleQueryImage(int vendorId, int productId, long softwareVersion, Integer hardwareVersion,
            String location, Boolean requestorCanConsent, byte[] metadataForProvider);

    void handleOTAQueryFailure(int error);

    void handleBDXTransferSessionBegin(long nodeId, String fileDesignator, long offset);

    BDXData handleBDXQuery(long nodeId, int blockSize, long blockIndex, long bytesToSkip);

    void handleBDXTransferSessionEnd(long errorCode, long nodeId);

    ApplyUpdateResponse handleApplyUpdateRequest(long nodeId, long newVersion);

    enum QueryImageResponseStatusEnum { UpdateAvailable, NotAvailable }

    final class QueryImageResponse {
        final QueryImageResponseStatusEnum status;
        final Long softwareVersion;
        final String softwareVersionString;
        final String filePath;

        /**
         * userConsentNeeded is dropped here; the CHIP class keeps it for the response it sends.
         */
        public QueryImageResponse(QueryImageResponseStatusEnum status, Boolean userConsentNeeded) {
            this(status, null, null, null);
        }

        /** An update is available: the image at filePath, of that version. */
        public QueryImageResponse(Long softwareVersion, String softwareVersionString, String filePath,
                Boolean userConsentNeeded, byte[] metadataForRequestor) {
            // userConsentNeeded and metadataForRequestor are dropped here; the CHIP class keeps
            // both.
            this(QueryImageResponseStatusEnum.UpdateAvailable, softwareVersion, softwareVersionString, filePath);
        }

        private QueryImageResponse(QueryImageResponseStatusEnum status, Long softwareVersion,
                String softwareVersionString, String filePath) {
            this.status = status;
            this.softwareVersion = softwareVersion;
            this.softwareVersionString = softwareVersionString;
            this.filePath = filePath;
        }
    }

    final class BDXData {
        final byte[] data;
        final boolean isEOF;

        public BDXData(byte[] data, boolean isEOF) {
            this.data = data;
            this.isEOF = isEOF;
        }
    }

    enum ApplyUpdateActionEnum { Proceed, Discontinue }

    final class ApplyUpdateResponse {
        final ApplyUpdateActionEnum action;

        public ApplyUpdateResponse(ApplyUpdateActionEnum action, long delayedActionTime) {
            // delayedActionTime is dropped here; the CHIP class keeps it for the requestor, which
            // waits that long before applying.
            this.action = action;
        }
    }
}
