package unnamed;

/**
 * Addresses of the maker's server-side services that are not portal pages.
 */
public final class ServerUrls {

    /**
     * The download proxy: FilePickerScreen posts the original GET request (headers, cookies,
     * "qfilename", "doc: download") to it, and the server fetches and keeps the file.
     */
    public static String downloadUrl = "http://nd.portal.example/u?action=download";

    /**
     * Never instantiated; the class only holds static addresses.
     */
    private ServerUrls() {
    }
}
