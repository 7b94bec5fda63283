package com.evrinex.plato.transformers;

import com.evrinex.framework.app.reporting.Message;
import com.evrinex.framework.app.reporting.Messages;
import com.evrinex.framework.util.StringUtil;
import com.evrinex.framework.validation.ValidationInfoHolder;
import com.evrinex.plato.validation.PartAtomValidationInfoHolder;
import com.evrinex.plato.validation.reporting.BasePartAtomGenerationErrorReporter;
import com.evrinex.plato.validation.reporting.IPartAtomGenerationErrorReporter;
import com.evrinex.seek.common.validation.EntryValidationMessage;
import com.evrinex.seek.common.validation.OrphanedEntryValidationMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * PartAtomGenerationManager class is used to generate part atom from data source such as excel.
 *
 */
public class PartAtomGenerationManager
{
    /**
     * Both generation methods log a failure once here and then rethrow it unchanged, so callers
     * still get the original exception type.
     */
    private static final Logger LOGGER = Logger.getLogger(PartAtomGenerationManager.class);

    /**
     * Generate the part atom file by reading the data source file
     * @param dataSourceStream - Input stream holding the data source file
     * @param fileName - Source file name
     * @param partatomPath - Output file name
     * @param feedID - Feed identifier
     * @param companyName - Company name, will be used to generate the company id in the id field of part atom
     * @param dataSourceType - Source file type (e.g. xls etc)
     * @param templateType - Source file template type (e.g. default excel template)
     * @param errorReporter - report error during part atom generation process
     * @throws Exception
     */
    public static void generatePartAtom(
            byte[] dataSourceStream,
            String fileName,
            String partatomPath,
            String feedID,
            String companyName,
            PartAtomSourceReaderFactory.PartAtomSourceType dataSourceType,
            TemplateParserFactory.DataSourceTemplateType templateType,
            IPartAtomGenerationErrorReporter errorReporter
    ) throws Exception
    {
        try
        {

            // Validation management
            ValidationInfoHolder validationInfoHolder = new PartAtomValidationInfoHolder();

            // The reporter is bound to the same holder that the reader and transformer fill. It
            // can then report the messages gathered during this run. A null reporter just skips
            // reporting.
            if(errorReporter != null)
            {
                errorReporter.setValidationInformation(validationInfoHolder);
            }
            // Check given input parameter
            if(dataSourceStream == null || dataSourceStream.length == 0)
            {
                // Null and zero-length input are both rejected before any reader is created.
                throw new IllegalArgumentException("Input data source is null or corrupted");
            }

            // Create part atom source reader based on given type of data source
            IPartAtomSourceReader dataSourceReader = null;

            // The factory throws IllegalArgumentException for any type but DATA_SOURCE_XLS, so an
            // unsupported type fails here.
            dataSourceReader = PartAtomSourceReaderFactory.getPartAtomSourceReader(
                    dataSourceType,
                    templateType
            );

            if(dataSourceReader == null)
            {
                throw new Exception("Data source reader cannot be created for given type of data");
            }

            // Configure data source reader for part atom generation
            dataSourceReader.setValidationInfoCollector(validationInfoHolder);    // hook validation support
            // Generation later reads the source through the transformer's reader, so the reader
            // gets its validation holder and data before it is handed over.
            dataSourceReader.setSourceData(fileName, dataSourceStream);

            // Create part atom transformer based on default template type
            IPartAtomInfoTransformer partAtomInfoTransformer = new PartAtomInfoTransformer(
                    templateType,
                    validationInfoHolder
            );

            partAtomInfoTransformer.setPartAtomSourceReader(dataSourceReader);
            partAtomInfoTransformer.setCompanyInformation(feedID, companyName);

            // Generate part atom file
            if(errorReporter != null)
            {
                // Passing the holder as provider lets PartAtomGenerator remove the entry-related
                // messages once the entries are built. That happens only when a reporter is
                // present.
                PartAtomGenerator.generatePartAtom(
                        partatomPath,
                        partAtomInfoTransformer,
                        validationInfoHolder,    // still hook the validation to collect error info
                        validationInfoHolder
                );
            }
            else
            {
                // Without a reporter no provider is passed, so messages left in the holder are
                // never cleared or read.
                PartAtomGenerator.generatePartAtom(
                        partatomPath,
                        partAtomInfoTransformer,
                        null,
                        null
                );
            }

        }
        catch(Exception e)
        {
            LOGGER.error(e);
            throw e;
        }
    }

    /**
     * Generate the part atom file by reading the data source file from the input data extractor
     * @param partAtomDataExtractorHolder - data extractor holder, which has valid data extractor to extract data
     *                                      from given data source reader implementation
     * @param fileName - Source file name
     * @param partatomPath - Output file name
     * @param feedID - Feed identifier
     * @param companyName - Company name, will be used to generate the company id in the id field of part atom
     * @param dataSourceType - Source file type (e.g. xls etc)
     * @param templateType - Source file template type (e.g. default excel template)
     * @param errorReporter - report error during part atom generation process
     * @throws Exception
     */
    public static void generatePartAtomFromDataExtractor(
            IPartAtomDataExtractorHolder partAtomDataExtractorHolder,
            String fileName,
            String partatomPath,
            String feedID,
            String companyName,
            PartAtomSourceReaderFactory.PartAtomSourceType dataSourceType,
            TemplateParserFactory.DataSourceTemplateType templateType,
            IPartAtomGenerationErrorReporter errorReporter
    ) throws Exception
    {

        IPartAtomSourceReader dataSourceReader = null;
        PartAtomInfoTransformer partAtomInfoTransformer = null;

        // Same flow as generatePartAtom, except the reader takes its data from the extractor
        // holder instead of a byte array. There is no empty-input check in this variant.
        try
        {
            // Validation management
            ValidationInfoHolder validationInfoHolder = new PartAtomValidationInfoHolder();

            if(errorReporter != null)
            {
                errorReporter.setValidationInformation(validationInfoHolder);
            }

            // Create part atom source reader based on given type of data source
            dataSourceReader = PartAtomSourceReaderFactory.getPartAtomSourceReader(
                    dataSourceType,
                    templateType
            );

            if(dataSourceReader == null)
            {
                throw new Exception("Data source reader cannot be created for given type of data");
            }

            // Configure data source reader for part atom generation
            dataSourceReader.setValidationInfoCollector(validationInfoHolder);    // hook validation support
            dataSourceReader.setSourceDataExtractorHolder(partAtomDataExtractorHolder);

            // Create part atom transformer based on default template type
            partAtomInfoTransformer = new PartAtomInfoTransformer(
                    templateType,
                    validationInfoHolder
            );

            partAtomInfoTransformer.setPartAtomSourceReader(dataSourceReader);
            partAtomInfoTransformer.setCompanyInformation(feedID, companyName);

            // Generate part atom file
            if(errorReporter != null)
            {
                PartAtomGenerator.generatePartAtom(
                        partatomPath,
                        partAtomInfoTransformer,
                        validationInfoHolder,    // still hook the validation to collect error info
                        validationInfoHolder
                );
            }
            else
            {
                PartAtomGenerator.generatePartAtom(
                        partatomPath,
                        partAtomInfoTransformer,
                        null,
                        null
                );
            }

        }
        catch(Exception e)
        {
            LOGGER.error(e);
            throw e;
        }
    }

    /**
     * Command-line driver. It takes a file or folder path from the first argument, or else from
     * standard input, and writes one generated file per source file into a fixed output folder.
     */
    public static void main(String[] args)
    {
        try
        {
            String filePath = null;
            if (args.length < 1)
            {
                System.out.println("input the validated xls file path:");
                BufferedReader reader = new BufferedReader( new InputStreamReader( System.in));
                filePath = reader.readLine();
            }
            else
            {
                filePath = args[0];
            }

            System.out.println("Processing file/folder '" + filePath + "'...");

            final String filesToParse = filePath;
            File theFile = new File(filePath);
            // A folder is handled by calling main once per direct child. Subfolders recurse the
            // same way, and each file gets its own reporter.
            if(theFile.isDirectory())
            {
                File[] fs = theFile.listFiles();
                for(File f : fs)
                {
                    main(new String[]{f.getAbsolutePath()});
                }
                return;
            }

            // The reporter captures filesToParse, so each report header names the file handled by
            // this call of main.
            final IPartAtomGenerationErrorReporter reporter = new BasePartAtomGenerationErrorReporter() {
                @Override
                public byte[] reportValidationInformation(Messages msgs) {

                    StringBuffer msgStr = new StringBuffer();
                    msgStr.append("========================").append(filesToParse).append("=============================\r\n");

                    msgStr.append("Valdiation Message Report for '").append(filesToParse).append("':");
                    msgStr.append("\r\n");

                    List<Message> msgList = msgs.getMessages();
                    int i = 0;
                    // Messages are numbered from 1. A null id, name or description prints as empty
                    // text.
                    for(Message m : msgList){
                        if(m == null) continue;    // entry messages the generator cleared
                        msgStr.append("\tMessage No.").append(++i).append("\tId:").append(m.getId() == null ? "" : m.getId())
                                .append("\tStatus:").append(m.getStatus().name()).append("\tName:").append(m.getName()==null?"":m.getName())
                                .append("\tDescription:").append(m.getDescription()==null?"":m.getDescription());
                        msgStr.append("\r\n");
                    }

                    msgStr.append("*******************************************************");
                    // The text is encoded with the platform default charset.
                    return msgStr.toString().getBytes();
                }

                // Drops an entry message when an earlier message reported that entry as orphaned.
                // Order matters: an entry message that comes before its orphan message is kept.
                // Entry messages with an empty id are always kept.
                @Override
                protected Messages processMessages(Messages messages) {
                    List<Message> messageList = messages.getMessages();

                    HashSet<String> orphanedEntriesSet = new HashSet<String>();  // used to collect orphaned entries
                    Messages returnMessages = new Messages(messages.getId(), messages.getName(), messages.getDescription());

                    try{
                        boolean canAdd = true;
                        for(Message message : messageList)
                        {
                            canAdd = true;
                            // process message
                            if(message instanceof EntryValidationMessage){
                                // do not add the entry that resident in the orphaned entries
                                String entryID = (((EntryValidationMessage)message).getEntryID());
                                if(!StringUtil.isEmpty(entryID)){
                                    canAdd = !orphanedEntriesSet.contains(entryID);
                                }
                            }
                            else if(message instanceof OrphanedEntryValidationMessage)
                            {
                                orphanedEntriesSet.add(((OrphanedEntryValidationMessage)message).getEntryID());

                            }

                            if(canAdd){
                                returnMessages.addMessage(message);
                            }
                        }
                    }
                    catch(Exception ignore){
                        // If filtering throws, the unfiltered messages are returned, so no message
                        // is dropped.
                        returnMessages = messages;
                    }
                    finally {
                        orphanedEntriesSet.clear();
                        orphanedEntriesSet = null;
                    }

                    return returnMessages;
                }
            };

            {
                try{
                    Date start = new Date();
                    // create data source type
                    String currentFile = filesToParse;
                    // The whole file is read into memory because generatePartAtom takes a byte
                    // array.
                    byte[] bytes = FileUtils.readFileToByteArray(new File(currentFile));

                    // generate part atom file
                    String path = "/data/partatom/generated/";

                    File dir = new File(path);

                    if(!dir.exists()){
                        dir.mkdirs();
                    }

                    // The output is named after the source file name plus .xml, e.g. a source
                    // parts.xls yields parts.xls.xml in the output folder.
                    String generatedFile = path + new File(currentFile).getName() + ".xml";
                    // The company name is passed as null, and the source is always read as xls
                    // with the default template.
                    PartAtomGenerationManager.generatePartAtom(bytes,
                            currentFile,
                            generatedFile,
                            "testFeed",
                            null,
                            PartAtomSourceReaderFactory.PartAtomSourceType.DATA_SOURCE_XLS,
                            TemplateParserFactory.DataSourceTemplateType.DATA_SOURCE_TEMPLATE_DEFAULT,
                            reporter
                    );

                    Date end = new Date();
                    long diff = end.getTime() - start.getTime();
                    System.out.println(new String(reporter.reportValidationInformation()));

                    // diff is in milliseconds, so 2500 ms prints as 2.5 s.
                    System.out.println("Generated partatom file '" + generatedFile + "', time used '" + ((float)diff) / 1000.0 + "'s.");
                }
                catch(Throwable e){
                    e.printStackTrace();
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}
