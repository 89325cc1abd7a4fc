package imagestudio.qc;

import com.torlelin.lcmt.qcrest.Entity;
import com.torlelin.lcmt.qcrest.QCRestClient;
import com.torlelin.lcmt.qcrest.QCRestClientException;

import imagestudio.runs.RunSelector;

/**
 * Picks the test run a report is attached to, from the runs of the connected ALM project.
 */
public class TestRunSelectionDialog {
	private final QCRestClient client;

	public TestRunSelectionDialog(QCRestClient client) {
		this.client = client;
	}

	/** The chosen run, or null when the user cancels. */
	public Entity selectTestRun() throws QCRestClientException {
		// The runs are fetched on every call, before the dialog shows. If fetching throws, no
		// dialog opens.
		return new RunSelector(client.getAvailableRuns(), client).select();
	}
}
