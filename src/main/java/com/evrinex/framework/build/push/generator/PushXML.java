/*
 * Generates an Ant build file, push-<env>.xml, that pushes, starts, stops, verifies and cleans
 * every server of an EC2 environment. Other environment types produce nothing. generate assembles
 * a Project of targets from the environment's instances and role map. callRemoteApp,
 * buildServiceCommand and buildSecurityCommand supply the per-instance calls and shell snippets.
 * start-all, stop-all and verify-all each call deploy-<role> with a different prefix.
 * deploy-<role> then calls ${prefix}ec2-remote-app for each instance of that role, so the prefix
 * chooses between start, stop and verify.
 */
package com.evrinex.framework.build.push.generator;

import com.evrinex.framework.build.push.ApplicationServer;
import com.evrinex.framework.build.push.EC2ServerEnvironment;
import com.evrinex.framework.build.push.EC2ServerInstance;
import com.evrinex.framework.build.push.ServerEnvironment;
import com.evrinex.framework.build.push.ServerInstance;
import com.evrinex.framework.build.push.xml.AntCallTarget;
import com.evrinex.framework.build.push.xml.Import;
import com.evrinex.framework.build.push.xml.Parameter;
import com.evrinex.framework.build.push.xml.Project;
import com.evrinex.framework.build.push.xml.Property;
import com.evrinex.framework.build.push.xml.PushXMLMarshaller;
import com.evrinex.framework.build.push.xml.Target;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

public class PushXML {
	/**
	 * Both %s are filled with the role name. For role "web" the result is: su ${web.user} -c
	 * "./${ant_exec} web -Denv=${env}" >& /logs/seek; The ${...} parts are left for Ant to expand.
	 */
	private static final String START_COMMAND = "su ${%s.user} -c \"./${ant_exec} %s -Denv=${env}\" >& /logs/seek;\n";
	/**
	 * For role "web" this yields: chown -R ${web.user}
	 * ${deploy.basedir}/autodesk/${label}/deploy/deployment/web;
	 */
	private static final String SECURITY_COMMAND = "chown -R ${%s.user} ${deploy.basedir}/autodesk/${label}/deploy/deployment/%s;\n";
	private ServerEnvironment environment;
	
	public PushXML(ServerEnvironment environment) {
		this.environment = environment;
	}
	
	/**
	 * Only EC2ServerInstance carries an OS. Every other instance type is treated as non-Windows.
	 */
	private static boolean isWinOS(ServerInstance instance)
	{
		if(instance instanceof EC2ServerInstance) {
			EC2ServerInstance ec2Instance = (EC2ServerInstance)instance;
			String os = ec2Instance.getOS();
			if(os != null && os.toLowerCase().contains("win")) {
				return true;
			}
		}
		return false;
	}
	
	public void generate() {
		if (environment instanceof EC2ServerEnvironment) {
			Project project = new Project("deploy-"+environment.getName()+"-usage", ServerEnvironment.stampIt());
			// The empty prefix is the value deploy-<role> sees when start-all passes no prefix, so
			// it resolves to the start targets.
			project.addProperty(new Property("prefix",""));
			project.addProperty(new Property("env", environment.getName()));
			// The ${id} references used below match the "id = hostname" lines that
			// ServerProperties writes to this file.
			project.addProperty(new Property("server-" + environment.getName() + ".properties"));
			
			/*
			 * Add imports
			 */
			project.addImport(new Import("push-amazon.xml"));
			
			/* 
			 * Project Usage Target 
			 */
			Target usage = new Target("deploy-"+environment.getName()+"-usage");
			//describe the available targets
			usage.addEcho("!! Targets for deploying to " + environment.getName() );
			usage.addEcho("ant push-all -Dlabel={label} -Denv={env}: pushes the specified build to all the servers");
			usage.addEcho("ant start-all -Dlabel={label} -Denv={env}: starts all the servers with the specified label");
			usage.addEcho("ant stop-all -Dlabel={label} -Denv={env}: stops all the servers");
			usage.addEcho("ant verify-all -Dlabel={label} -Denv={env}: verifies all the servers");
			project.addTarget(usage);
			
			/* 
			 * Clean All Target 
			 */
			Target clean_all = new Target("clean-all");
			// Each instance gets its own clean call, and the calls run in parallel.
			for (ServerInstance instance:environment.getServerInstances()) {
				AntCallTarget antcall = new AntCallTarget("clean");
				antcall.addParameter(new Parameter("deploy.server.name","${"+instance.getId()+"}"));
				clean_all.addParallelAntCallTarget(antcall);
			}
			project.addTarget(clean_all);
			
			/*
			 * Restart Target
			 */
			for (ServerInstance instance:environment.getServerInstances()) {
				// For each role the instance belongs to, stop runs before start, one after the
				// other. Roles come from a HashMap key set, so their order is unspecified.
				Target serverTarget = new Target("restart-"+instance.getId());
				for (String role: environment.getApplicationServerRoleMap().keySet()) {
					ApplicationServer server = environment.getApplicationServerRoleMap().get(role);
					if(server.getAttachedServerInstances().contains(instance)) {
						// For a Unix instance in role "web", this adds stop-ec2-remote-app with
						// component stop-web, then ec2-remote-app with component web.
						serverTarget.addAntCallTarget(callRemoteApp(instance, role, "stop-"));
						serverTarget.addAntCallTarget(callRemoteApp(instance, role, ""));
					}
				}
				project.addTarget(serverTarget);
			}
			
			/*
			 * Push Target 
			 */
			Target push_all = new Target("push-all");
			for (ServerInstance instance:environment.getServerInstances()) {
				// Windows instances use the Windows push target and get no service or security
				// commands.
				boolean isWin = isWinOS(instance);
				String targetName = "push-app-to-ec2";
				if (isWin) 
					targetName = "push-app-to-ec2-windows";
				AntCallTarget antcall = new AntCallTarget(targetName);
				antcall.addParameter(new Parameter("deploy.server.name","${"+instance.getId()+"}"));
				if (!isWin) {
					// This concatenates one start line per role the instance holds, so an instance
					// with two roles gets two lines.
					antcall.addParameter(new Parameter("service.command", buildServiceCommand(instance)));
					antcall.addParameter(new Parameter("security.command", buildSecurityCommand(instance)));
				}
				push_all.addParallelAntCallTarget(antcall);
			}
			project.addTarget(push_all);
			
			/* 
			 * Start All Target 
			 */
			Target start_all = new Target("start-all");
			// Setting target.all.disabled makes Ant skip this target.
			start_all.setUnless("target.all.disabled"); // for disable the all targets/
			start_all.addProperty(new Property("MailLogger.failure.subject","Failed to deploy to - ${env}"));
			start_all.addProperty(new Property("MailLogger.success.subject","Deployed to - ${env}"));
			// The deploy-<role> calls run one role after another, not in parallel.
			for (String role:environment.getApplicationServerRoleMap().keySet()) {
				//push each application server
				AntCallTarget antcall = new AntCallTarget("deploy-"+role);
				start_all.addAntCallTarget(antcall);
			}
			project.addTarget(start_all);
			
			/*
			 * Stop All Target
			 */
			Target stop_all = new Target("stop-all");
			stop_all.setUnless("target.all.disabled"); // for disable the all targets/
			stop_all.addProperty(new Property("MailLogger.failure.subject","Failed to stop services on - ${env}"));
			stop_all.addProperty(new Property("MailLogger.success.subject","Stopped services on - ${env}"));
			for (String role:environment.getApplicationServerRoleMap().keySet()) {
				//stop each application server
				AntCallTarget antcall = new AntCallTarget("deploy-"+role);
				// With prefix "stop-", the ${prefix}ec2-remote-app call inside deploy-<role>
				// becomes stop-ec2-remote-app.
				antcall.addParameter(new Parameter("prefix", "stop-"));
				stop_all.addAntCallTarget(antcall);
			}
			project.addTarget(stop_all);
			
			/*
			 * Verify All Target
			 */
			Target verify_all = new Target("verify-all");
			verify_all.addProperty(new Property("MailLogger.failure.subject","Failed to verify services on - ${env}"));
			verify_all.addProperty(new Property("MailLogger.success.subject","Verified services on - ${env}"));

			for (String role:environment.getApplicationServerRoleMap().keySet()) {
				//verify each application server
				AntCallTarget antcall = new AntCallTarget("deploy-"+role);
				antcall.addParameter(new Parameter("prefix", "verify-"));
				verify_all.addAntCallTarget(antcall);
			}
			project.addTarget(verify_all);
			
			/*
			 * Application Servers Target; one per application server role. used to push to every instance of that role.
			 */
			for (String role:environment.getApplicationServerRoleMap().keySet()) {
				// There is one target per role, and it calls all of that role's instances in
				// parallel. "${prefix}" is written literally and filled in by the caller's prefix
				// parameter.
				Target appServerTarget = new Target("deploy-"+role);
				//loop over server instances belonging to this role
				for (ServerInstance instance: environment.getApplicationServerRoleMap().get(role).getAttachedServerInstances()) {
					appServerTarget.addParallelAntCallTarget(callRemoteApp(instance, role, "${prefix}"));
				}
				project.addTarget(appServerTarget);
			}
			
			String result = PushXMLMarshaller.getInstance().toXML(project);
			try {
				// Overwrites any existing file.
				BufferedWriter out = new BufferedWriter(new FileWriter("push-" + environment.getName() + ".xml")); 
				out.write(result);
				out.close();
			}
			catch (IOException e) {
				// The IOException is rethrown unchecked, so generate declares no exceptions.
				throw new RuntimeException("Could not write push-" + environment.getName() + ".xml", e);
			}
		}
	}
	
	/**
	 * The prefix goes in front of both the target name and the component. For example, "verify-"
	 * with role "db" gives verify-ec2-remote-app and component verify-db. The user parameter is
	 * added only for non-Windows instances.
	 */
	private AntCallTarget callRemoteApp(ServerInstance instance, String role, String prefix) {
		boolean isWin = isWinOS(instance);
		String target = prefix + "ec2-remote-app";
		if (isWin) 
			target = prefix + "ec2-remote-app-windows";
		AntCallTarget antcall = new AntCallTarget(target);
		antcall.addParameter(new Parameter("deploy.server.name","${"+instance.getId()+"}"));
		antcall.addParameter(new Parameter("component",prefix+role));
		if(!isWin)
			antcall.addParameter(new Parameter("user", "${"+role+".user}"));
		return antcall;
	}
	
	/**
	 * Only roles whose attached list contains the instance add a line. An instance with no role
	 * gets an empty string.
	 */
	private String buildServiceCommand(ServerInstance instance) {
		StringBuffer buffer = new StringBuffer();
		for (String role:environment.getApplicationServerRoleMap().keySet()) {
			if (environment.getApplicationServerRoleMap().get(role).getAttachedServerInstances().contains(instance)) 
				buffer.append(String.format(START_COMMAND, role, role));
		}
		return buffer.toString();
	}
	
	/**
	 * Like the service command, this has one chown line per role the instance holds and is empty
	 * when it holds none.
	 */
	private String buildSecurityCommand(ServerInstance instance) {
		StringBuffer buffer = new StringBuffer();
		for (String role:environment.getApplicationServerRoleMap().keySet()) {
			if (environment.getApplicationServerRoleMap().get(role).getAttachedServerInstances().contains(instance))
				buffer.append(String.format(SECURITY_COMMAND, role, role));
		}
		return buffer.toString();
	}
}
