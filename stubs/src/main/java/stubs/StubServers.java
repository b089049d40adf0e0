package stubs;

import java.io.File;

/**
 * Starts the server stand-ins for a run of the app (README: Start) on the ports its settings name:
 * the vendor's server on 7101, the cloud OCR service on 7102 and the CRM on 7103 (user demo,
 * password demo, contacts stored under crm-contacts/). Runs until killed.
 */
public class StubServers {
    public static void main(String[] args) throws Exception {
        VendorServer.start(7101);
        new CloudOcrServer().start(7102);
        CrmServer.start(7103, new File("crm-contacts"), "demo", "demo");
        System.out.println("Stub servers: vendor localhost:7101, cloud OCR localhost:7102, CRM http://localhost:7103/ (demo/demo)");
        Thread.currentThread().join();
    }
}
