/*
 * Runs the shared venue test-harness suite against the harness that the factory builds for the
 * "qpid+plugin" key, and re-marks the migration test.
 */
package monterey.venue.testharness;

import org.testng.annotations.Test;

public class VenueTestHarnessQpidPluginTest extends VenueTestHarnessTest {

    @Override
    protected VenueTestHarness newTestHarness() throws Exception {
        return VenueTestHarness.Factory.newInstance("qpid+plugin");
    }
    
    @Test
    @Override
    public void testHarnessMigrateActor() throws Exception {
        super.testHarnessMigrateActor();
    }
}
