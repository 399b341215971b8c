/*
 * Keeps one static list shared by every Inspector instance; each SecureShellClient constructor
 * adds itself here after a successful login.
 */
package com.hp.ecs.ssh;

import java.util.ArrayList;

public class Inspector{
    private static ArrayList<SecureShellClient> SECURESHELLCLIENTS = new ArrayList<SecureShellClient>();

    public static ArrayList<SecureShellClient> getSECURESHELLCLIENTS() {
        return SECURESHELLCLIENTS;
    }

    public void registerSSHClient(SecureShellClient sshc){
        SECURESHELLCLIENTS.add(sshc);
    }
}
