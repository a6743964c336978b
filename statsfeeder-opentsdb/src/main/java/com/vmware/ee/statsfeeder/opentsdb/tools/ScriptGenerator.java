/*
 * Connects to vCenter with the host, user and pass options and a default Configuration, then
 * prints one "tsdb mkmetric" line for each counter name the context reports, to the optional file
 * or to standard output. parse builds and checks the options and ends the process on a parse
 * error; main then opens the ExecutionContext, writes the lines, and in its finally block
 * disconnects any connection the context holds.
 */
package com.vmware.ee.statsfeeder.opentsdb.tools;

import com.vmware.ee.statsfeeder.ExecutionContext;
import com.vmware.ee.statsfeeder.config.Configuration;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class ScriptGenerator {

	/**
	 * On a missing required option or unparsable arguments, this prints the parser's message and
	 * exits with status -1.
	 */
	private static CommandLine parse(String[] args) {

		Option help = new Option("help", "print this message");

		// OptionBuilder keeps its settings in static state that create consumes and resets, so
		// each option's calls must end with create before the next option begins.
		OptionBuilder.withArgName("host");
		OptionBuilder.hasArg();
		OptionBuilder.isRequired();
		OptionBuilder.withDescription("vCenter host name");
		Option host = OptionBuilder.create("host");

		OptionBuilder.withArgName("user");
		OptionBuilder.hasArg();
		OptionBuilder.isRequired();
		OptionBuilder.withDescription("vCenter user name");
		Option user = OptionBuilder.create("user");

		OptionBuilder.withArgName("pass");
		OptionBuilder.hasArg();
		OptionBuilder.isRequired();
		OptionBuilder.withDescription("vCenter user passwd");
		Option passwd = OptionBuilder.create("pass");

		// Not marked required; without it the lines go to standard output.
		OptionBuilder.withArgName("file");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Output file name");
		Option fileName = OptionBuilder.create("file");

		Options options = new Options();
		options.addOption(host);
		options.addOption(help);
		options.addOption(user);
		options.addOption(passwd);
		options.addOption(fileName);

		CommandLineParser parser = new GnuParser();
		try {
			return parser.parse(options, args);
		} catch (ParseException exp) {
			System.err.println(exp.getLocalizedMessage());
			System.exit(-1);
		}
		return null;
	}

	public static void main(String[] args) {
		CommandLine cl = parse(args);
		ExecutionContext context = null;
		try {
			context = ExecutionContext.init(cl.getOptionValue("host"), cl.getOptionValue("user"),
					cl.getOptionValue("pass"), Configuration.builder().build());
			PrintStream out = null;

			if (cl.getOptionValue("file") != null) {
				try {
					out = new PrintStream(new FileOutputStream(cl.getOptionValue("file")));
				} catch (FileNotFoundException e) {
					System.err.println("Unable to create output file");
					// Returning here still runs the finally block, so the connection is still
					// closed.
					return;
				}
			} else {
				out = System.out;
			}
			// Only the keys are written; the Integer values are ignored.
			Map<String, Integer> counters = context.getCounterInfo().getCounters();

			for (Map.Entry<String, Integer> entry : counters.entrySet()) {
				out.println("tsdb mkmetric " + entry.getKey());
			}
			// An output file is closed, and a failed write to it reported.
			if (out != System.out) {
				out.close();
				// PrintStream records write failures in a flag instead of throwing, so the flag is
				// read after close, which flushes what remains.
				if (out.checkError()) {
					System.err.println("Unable to write output file");
				}
			}

		} finally {
			// Disconnect errors are ignored.
			if (context != null && context.getConnection() != null) {
				try {
					context.getConnection().disconnect();
				} catch (Exception e) {
				}
			}
		}

	}

}
