package com.torlelin.lcmt.qcrest;

import imagestudio.runs.RunSelector;

import java.util.List;

/** POC class, testing the rest API features
 */
public class Application {

    /**
     * Manual test of the REST client against the server of the alm.host / alm.port settings (the ALM
     * stand-in by default). It is not used by the tool.
     */
    public static void main(String[] args) {
        try {
            QCRestClient qcRest  = new QCRestClient();
            qcRest.login(System.getProperty("alm.host", "http://127.0.0.1"), Integer.getInteger("alm.port", 8089),
                    System.getProperty("alm.user", "admin"), System.getProperty("alm.password", "admin"));
            printDomains(qcRest.getAvailableDomains());
            qcRest.loginDomain("DEFAULT");

            printProjects(qcRest.getAvailableProjects("DEFAULT"));

            qcRest.loginProject("QA_PROJECT_SANDBOX");

            List<Entity> runs = qcRest.getAvailableRuns();
            RunSelector r = new RunSelector(runs, qcRest);
            Entity selected = r.select();
            // The selected run is not used.
            if (selected != null) {

            }

            System.out.println("POC has finished");



        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void printDomains(DomainsContainer domains) {
        for (Domain domain : domains.getDomains()) {
            System.out.println(domain.getName());
        }
    }

    public static void printProjects(ProjectsContainer projects) {
        for (Project project : projects.getProjects()) {
            System.out.println(project.getName());
        }
    }
}
