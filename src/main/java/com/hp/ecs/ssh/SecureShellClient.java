/*
 * Wraps an sshj client with password login, one-shot remote command execution, and local and
 * remote port forwarding. Each constructor connects and authenticates first, and only then
 * registers the instance in Inspector's shared list, so a failed login leaves the client
 * unregistered. The forwarding methods report progress through the public string flags and the
 * server socket, which disconnectSSHClient closes and resets. Both forwarding calls block the
 * calling thread until the tunnel ends or fails.
 */
package com.hp.ecs.ssh;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.common.IOUtils;
import net.schmizz.sshj.connection.ConnectionException;
import net.schmizz.sshj.connection.channel.direct.LocalPortForwarder;
import net.schmizz.sshj.connection.channel.direct.Session;
import net.schmizz.sshj.connection.channel.forwarded.RemotePortForwarder;
import net.schmizz.sshj.connection.channel.forwarded.SocketForwardingConnectListener;
import net.schmizz.sshj.transport.TransportException;
import net.schmizz.sshj.userauth.UserAuthException;

public class SecureShellClient extends SSHClient{
    /**
     * Listening socket for local forwarding; each localForward call replaces it, and
     * disconnectSSHClient sets it to null.
     */
    public ServerSocket serverSocket;

    /**
     * Status flags: null before any attempt or after a disconnect, "0" while local setup runs, "1"
     * once forwarding is set up, and "-1" after a failure; the remote flag never takes "0".
     */
    public String isLocalForwardStart;
    public String isRemoteForwardStart;

    /**
     * A login failure propagates as SecureShellClientException before registration, so only
     * clients that both connected and authenticated reach Inspector.
     */
    public SecureShellClient(String hostname, String uname, String pwd) throws SecureShellClientException {
        super();
        try{
            this.serverSocket = new ServerSocket();
        } catch(IOException e){
            throw new SecureShellClientException("SecureShellClient: serverSocket error:"+e.getMessage());
        }
        System.out.println("open a SSH Agent");
        Inspector inspector = new Inspector();
        this.loginHOST(hostname, uname, pwd);
        inspector.registerSSHClient(this);
    }
    public SecureShellClient(String hostname, int port, String uname, String pwd) throws SecureShellClientException {
        super();
        try{
            this.serverSocket = new ServerSocket();
        } catch(IOException e){
        	throw new SecureShellClientException("SecureShellClient: serverSocket error: "+e.getMessage());
        }
        System.out.println("open a SSH Agent");
        Inspector inspector = new Inspector();
        this.loginHOST(hostname, port, uname, pwd);
        inspector.registerSSHClient(this);
    }

    // Host keys are checked against the given fingerprint.
    @Override
    public void addHostKeyVerifier(String fingerPrint) {
        super.addHostKeyVerifier(fingerPrint);
    }

    public boolean loginHOST(String hostname, String uname, String pwd) throws SecureShellClientException{
        // authLogin overwrites the connection result; if connecting throws, the exception
        // propagates without calling disconnectSSHClient.
        boolean status = initiateConnection(hostname);
        try {
        	status = authLogin(uname, pwd);
        } catch (SecureShellClientException e) {
        	// A connection whose password login failed is torn down before rethrowing, so the
        	// caller is not left holding an open transport.
        	this.disconnectSSHClient();
        	throw e;
        }
        String statusText = "";
        if(status){
        	statusText = "successful";
        } else {
        	statusText = "failed";
        }
        System.out.println("Login " + hostname + " with user:" + uname + ", status is " + statusText);
        return status;
    }

	/**
	 * Same as the three-argument form, but connects to an explicit port instead of the default SSH
	 * port.
	 */
	public boolean loginHOST(String hostname, int port, String uname, String pwd) throws SecureShellClientException{
        boolean status = initiateConnection(hostname, port);
        try {
        	status = authLogin(uname, pwd);
        } catch (SecureShellClientException e) {
        	this.disconnectSSHClient();
        	throw e;
        }
        String statusText = "";
        if(status){
        	statusText = "successful";
        } else {
        	statusText = "failed";
        }
        System.out.println("Login " + hostname + " with user:" + uname + ", status is " + statusText);
        return status;
    }

	public boolean initiateConnection(String hostName) throws SecureShellClientException {
		boolean flag = false;
		try {
			// Known hosts are loaded from the default known_hosts files before connecting so the
			// host key can be checked; an IOException from either step is rethrown with its
			// message only, and the cause is dropped.
			super.loadKnownHosts();
			super.connect(hostName);
			flag = true;
		} catch (IOException e) {
			throw new SecureShellClientException(e.getMessage());
		}
		return flag;
	}

	public boolean initiateConnection(String hostName, int port) throws SecureShellClientException {
		boolean flag = false;
		try {
			super.loadKnownHosts();
			super.connect(hostName, port);
			flag = true;
		} catch (IOException e) {
			throw new SecureShellClientException(e.getMessage());
		}
		return flag;

	}
	/**
	 * Returns true or throws; both an authentication rejection and a transport error become
	 * SecureShellClientException carrying only the message.
	 */
	public boolean authLogin(String username, String pwd) throws SecureShellClientException {
        boolean flag = false;   
        try {
            super.authPassword(username, pwd);
            flag = true;
        } catch (UserAuthException e) {
        	throw new SecureShellClientException(e.getMessage());
        } catch (TransportException e) {
            throw new SecureShellClientException(e.getMessage());
        } 
        return flag;
    }

    /**
     * Opens a new session for each command and returns the command's standard output, read until
     * the stream ends, so the call waits for the remote command to close its output; standard
     * error is not collected.
     */
    public String execCMD(String cmmd) throws SecureShellClientException{
        String result = null;
        if(super.isConnected()){
            try{
                Session session = super.startSession();
                session.exec(cmmd);
                try {
                    result = IOUtils.readFully(session.getInputStream()).toString();
                } catch (IOException e) {
                    throw new SecureShellClientException(e.getMessage());
                }
                session.close();
            }catch (ConnectionException | TransportException e) {
                throw new SecureShellClientException(e.getMessage());
            }
        } else {
            throw new SecureShellClientException("The connection lost");
        }
        return result;
    }
  
    public void disconnectSSHClient() throws SecureShellClientException {
        try {
        	// The forwarding socket is closed first so it stops accepting connections; any error
        	// from the SSH disconnect is then ignored so the fields below are still reset.
        	if(this.serverSocket!=null && !this.serverSocket.isClosed()){
        		this.serverSocket.close();
        	}
        	try{
        		super.disconnect();
        	} catch(Exception e){
        		
        	}
        	this.serverSocket = null;
        	this.isLocalForwardStart = null;
            this.isRemoteForwardStart = null;
        } catch (Exception e) {
            throw new SecureShellClientException("disconnectSSHClient error");
        }
    }

    /**
     * Closes whatever socket is passed, which need not be the serverSocket field, and wraps a
     * close failure.
     */
    public void closeServerSocket(ServerSocket ss) throws SecureShellClientException{
        try {
            ss.close();
        } catch (IOException e) {
            throw new SecureShellClientException("closeServerSocket error");
        }
    }

    /**
     * Binds sourceIP:sourcePort on this machine and sends each accepted connection through the SSH
     * connection to destinationIP:destinationPort as reached from the server.
     */
    public void localForward(String sourceIP, int sourcePort, String destinationIP, int destinationPort) throws SecureShellClientException{
        this.isLocalForwardStart = "0";
        try{
        	try{
        		// A failure to load known hosts is ignored here and does not stop forwarding.
        		super.loadKnownHosts();
        	}catch(Exception e){
        	}
        	
            try{
                LocalPortForwarder.Parameters params = new LocalPortForwarder.Parameters(sourceIP, sourcePort, destinationIP, destinationPort);
                this.serverSocket = new ServerSocket();
                // Address reuse must be set before bind to take effect; it lets the port be bound
                // again while earlier connections on it are still in TIME_WAIT.
                this.serverSocket.setReuseAddress(true);
                try {
                    serverSocket.bind(new InetSocketAddress(params.getLocalHost(), params.getLocalPort()));
                } catch (BindException be){
                	// If the port is already in use, the socket is closed and failure is marked;
                	// the rethrown BindException reaches the enclosing handler, which also
                	// disconnects the SSH client.
                	this.serverSocket.close();
                	this.isLocalForwardStart = "-1";
                    throw new BindException(be.getMessage());
                }
                try {
                    final LocalPortForwarder localPortForwarder = super.newLocalPortForwarder(params, serverSocket);
                    // The flag becomes "1" before listen(), because listen() does not return while
                    // forwarding runs.
                    isLocalForwardStart = "1";
                    localPortForwarder.listen();
                } catch(Exception e){
                	this.serverSocket.close();
                	this.isLocalForwardStart = "-1";
                	throw new SecureShellClientException(e);
                }
            } catch(Exception e){
            	// Any failure during setup or while listening ends the whole SSH connection, not
            	// just the tunnel.
            	if(this.serverSocket!=null && !this.serverSocket.isClosed()){
            		this.serverSocket.close();
            	}
            	super.disconnect();
            	this.isLocalForwardStart = "-1";
            	throw new SecureShellClientException(e);
            }
        } catch(Exception e){
        	// Failures from the inner block arrive here already wrapped and are wrapped again, so
        	// getCause() usually returns the inner SecureShellClientException rather than the
        	// original error.
        	this.isLocalForwardStart = "-1";
        	throw new SecureShellClientException(e);
        }
    }
    /**
     * Asks the server to listen on sourceIP:sourcePort and connects each forwarded connection to
     * destinationIP:destinationPort from this machine.
     */
    public void remoteForward(String sourceIP, int sourcePort, String destinationIP, int destinationPort) throws SecureShellClientException{
        try {
            super.loadKnownHosts();
            try {
                super.getRemotePortForwarder().bind(
                    new RemotePortForwarder.Forward(sourceIP, sourcePort), new SocketForwardingConnectListener(
                                                                new InetSocketAddress(destinationIP, destinationPort)));
                // A heartbeat every 30 seconds keeps the otherwise idle connection active while
                // join() blocks until the transport ends.
                super.getTransport().setHeartbeatInterval(30);
                this.isRemoteForwardStart = "1";  
                super.getTransport().join();
            } catch(Exception e){
                this.isRemoteForwardStart = "-1";
                super.disconnect();
                throw e;
            }
        } catch (Exception e) {
            // The original error is discarded here, so callers see only the generic message.
            throw new SecureShellClientException("remoteForward error");
        }
        
    }
}
