/*
 * Creates or deletes an Amazon SimpleDB domain. The command comes from the program arguments or,
 * if there are none, from one line read on standard input and split on spaces. getCommand maps the
 * first word, ignoring case, to a Command.CommandEnum and keeps the other words as params. The
 * client is built from the access id and the decrypted secret key in PropertiesManager's
 * properties. Only params[0] is used, as the domain name.
 */
package com.evrinex.script;

import com.amazonaws.sdb.AmazonSimpleDB;
import com.amazonaws.sdb.AmazonSimpleDBClient;
import com.amazonaws.sdb.model.CreateDomainRequest;
import com.amazonaws.sdb.model.DeleteDomainRequest;
import com.evrinex.framework.util.EncryptionUtil;
import com.evrinex.framework.util.PropertiesManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/*
 * Implements SDB basic commands.
 * Supports: Create, Delete.
 */
public class SDBCommands
{
    public static void main(String[] args) throws Exception
    {
        Command command = null;

        if (args.length != 0)
            command = getCommand(args);
        else
        {
            System.out.println("The valid arguments are:");
            System.out.println("1. create <domain-name>");
            System.out.println("2. delete <domain-name>");

            System.out.print("Please enter command: ");

            BufferedReader br = new BufferedReader(new InputStreamReader( System.in ));
            String input = br.readLine();
            // Splitting on single spaces means "create  users" with two spaces gives an empty
            // first param.
            command = getCommand(input.split(" "));
        }

        // Null comes back for fewer than two words or an unknown first word.
        if(command == null)  {
            System.out.println("Invalid args...");
            return;
        }

        // The secret key is kept encrypted in the properties and decrypted with EncryptionUtil
        // before the client gets it.
        AmazonSimpleDB service =
            new AmazonSimpleDBClient(PropertiesManager.getProperties().getProperty("com.evrinex.aws.access.id"),
                                     EncryptionUtil.decrypt(PropertiesManager.getProperties().getProperty("com.evrinex.aws.secret.access.key")));

        if(Command.CommandEnum.DELETE.equals(command.getCommand())) {
            DeleteDomainRequest deleteDomain = new DeleteDomainRequest();
            deleteDomain.setDomainName(command.getParams()[0]);    // the only 1 param supported is the domain-name.
            service.deleteDomain(deleteDomain);
            System.out.println("Domain: '" + command.getParams()[0] + "' deleted. ");
        }
        else if(Command.CommandEnum.CREATE.equals(command.getCommand())) {
            CreateDomainRequest createDomain = new CreateDomainRequest();
            createDomain.setDomainName(command.getParams()[0]);    // the only 1 param supported is the domain-name.
            service.createDomain(createDomain);
            System.out.println("Domain: '" + command.getParams()[0] + "' created. ");
        }
        else
            System.out.println("not a valid command.");
    }

    /*
     * Get the Command object, based on the line.
     * return Command object, or null if not a valid command.
     */
    private static Command getCommand(String[] args)
    {
        // A command needs at least one param, so ["delete"] alone returns null.
        if (args == null || args.length < 2) // command and at least 1 param
            return null;

        Command command = new Command();

        // Compares with each enum constant's toString, ignoring case, so "Create" and "CREATE"
        // both match.
        for (Command.CommandEnum commandEnumValue: Command.CommandEnum.values())
        {
            if (commandEnumValue.toString().equalsIgnoreCase(args[0]))
            {
                command.setCommand(commandEnumValue);
                break;
            }
        }
        if (command.getCommand() == null)
            return null;

        // params always has nine slots, and unused ones stay null; ["create", "users"] gives
        // "users" followed by eight nulls.
        String[] params = new String[9];  // up to 9 params.
        System.arraycopy(args, 1, params, 0, args.length - 1);
        command.setParams(params);        // the optional params to the command.

        return command;
    }
}
