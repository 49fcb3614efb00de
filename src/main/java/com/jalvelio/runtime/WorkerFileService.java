/*
 * Exposes worker file operations over REST: uploading a file with automatic zip extraction,
 * listing files, returning the tail of a file, and reading, writing, listing and deleting global
 * and per-campaign properties and JSON configuration. uploadFile stores its target folder in the
 * static UPLOADED_FOLDER before calling saveUploadedFiles, which builds each output path from that
 * field, so the folder must be set first. Every properties endpoint creates a fresh
 * GlobalSettingsUpdate for the request and returns its result unchanged. Listing and tailing are
 * handed to UserFiles and Tail. Access needs role ADMIN or USER, except getFileList, which needs
 * ADMIN.
 */
package com.jalvelio.runtime;

import com.jalvelio.data.file.Tail;
import com.jalvelio.data.file.UserFiles;
import com.jalvelio.utils.GlobalSettingsUpdate;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.annotation.security.RolesAllowed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileOwnerAttributeView;
import java.nio.file.attribute.UserPrincipal;
import java.security.Principal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.lingala.zip4j.ZipFile;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@CrossOrigin(origins= "*")
@RolesAllowed({"ADMIN", "USER"})
@RestController
@Tag(name="Worker: File Services", description="Manage files, properties and models.")
public class WorkerFileService
{
	private static final Logger LOGGER = LogManager.getLogger(WorkerFileService.class.getName());
	// Shared by every request and every instance; each non-empty upload overwrites it with its
	// path parameter. It is joined to the filename by plain concatenation, so the folder needs a
	// trailing separator: ./data/ with m.zip gives ./data/m.zip, while ./data gives ./datam.zip.
	private static String UPLOADED_FOLDER = "./";

	// An empty upload is answered with status 200 and a prompt message, not an error. An
	// IOException while saving becomes 400 with no body, while a zip extraction failure propagates
	// out of the method.
	@PostMapping("/upload")
	public ResponseEntity<?> uploadFile(Principal principal, @RequestParam("file") MultipartFile uploadfile, @RequestParam(value = "path", defaultValue = "./", required = false) String uploadPath ) throws IOException 
	{

		// Get the filename and build the local file path (be sure that the
		// application have write permissions on such directory)
		if ( uploadfile.isEmpty() )
			return new ResponseEntity<String>("please select a file!", HttpStatus.OK);
		// Must be assigned before saveUploadedFiles runs, since that method reads the folder only
		// from this field.
		UPLOADED_FOLDER = uploadPath;

		// Save the file locally
		try 
		{
			// No authentication is configured, so the principal can be absent
			saveUploadedFiles(Arrays.asList(uploadfile), principal == null ? null : principal.getName());
		}
		catch (IOException e) 
		{
			return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
		}

        //extract zip
        String fileName = uploadfile.getOriginalFilename();
        // The extension test ignores case, so M.ZIP also extracts. The archive is reopened from
        // uploadPath plus its name, which matches where it was saved because the folder field was
        // just set to uploadPath. Its entries land in the same folder, beside the zip.
        if (fileName.toLowerCase().endsWith( ".zip" ) )
        {
            ZipFile zipfile = new ZipFile(new File(uploadPath + fileName ) );
            zipfile.extractAll( uploadPath );
        }

		return new ResponseEntity<String>( "Successfully uploaded - " + uploadfile.getOriginalFilename(), new HttpHeaders(), HttpStatus.OK);
	}

 
	// Save the uploaded file to this folder
	private void saveUploadedFiles(List<MultipartFile> files, String username) throws IOException 
	{
		// Empty parts are skipped; every other part is written to the folder under its original
		// filename, replacing any file of that name because FileOutputStream truncates.
		for (MultipartFile file : files) 
		{
			if (file.isEmpty()) {
				continue;
			}
			Path path = Paths.get(UPLOADED_FOLDER + file.getOriginalFilename());
            InputStream is = file.getInputStream();
            FileOutputStream fOut = new FileOutputStream( String.valueOf(path) );

            ReadableByteChannel fc = Channels.newChannel(is);
            // Copies through a 10000-byte buffer until read returns -1: flip limits each write to
            // the bytes just read, and clear resets the buffer for the next read; without them the
            // loop would write stale data or nothing.
            ByteBuffer bb = ByteBuffer.allocate( 10000 );

            FileChannel channel = fOut.getChannel();

            while ( fc.read (bb) >= 0)
            {
                bb.flip();
                channel.write( bb );
                bb.clear();
            }
            
            channel.close();
            fOut.close();
            is.close();

            try {

                // Only logs the new file's owner; any failure here is printed and does not stop
                // the upload.
                FileOwnerAttributeView foav = Files.getFileAttributeView( path, FileOwnerAttributeView.class );
                UserPrincipal owner = foav.getOwner();
                LOGGER.info("Default Owner: " + owner );
                
                FileSystem fs = FileSystems.getDefault();
                fs.getUserPrincipalLookupService();
            } catch ( Exception e) { e.printStackTrace(); }
		}
    }
    

	// Narrows the class-level roles to ADMIN for this endpoint only.
	@RolesAllowed({"ADMIN"})
	@Operation(summary = "List files")
	@RequestMapping(value="/getFileList",method=RequestMethod.GET)
	public String getFileList(@RequestHeader Map<String, String> headers) 
	{
		LOGGER.info("/getFileList");

		UserFiles uF = new UserFiles ();

		return (uF.getUserFiles ( "", "all" ) );

	} // end getFileList

	@Operation(summary = "Obtain Log File: Retrieve a number of lines from file")
	@RequestMapping(value="/getFile",method=RequestMethod.GET)
	public String getFile(@RequestHeader Map<String, String> headers, 
				@RequestParam(name="file", defaultValue = "") String filePath, 
				@RequestParam(name="lines", defaultValue = "") int lines ) throws IOException 
	{
		LOGGER.info("/RuntimeFile lines: " + lines );

		new Tail();

		// tailFile is called statically; a relative file path resolves against the process working
		// directory, and the result is turned into the response text with String.valueOf.
		return String.valueOf( Tail.tailFile ( Paths.get(filePath), lines ) );

	} // end getFile

	// The raw request body is handed to GlobalSettingsUpdate as one string, and its boolean result
	// becomes the response body.
	@Operation(summary = "Update cassandra config file")
		@RequestMapping(value="/updateCassandraConfig",method=RequestMethod.POST)
		public boolean updateCassandraConfig(@RequestHeader Map<String, String> headers, @RequestBody String fileString) throws IOException 
		{
			LOGGER.info("/updateCassandraConfig params");

			GlobalSettingsUpdate gS = new GlobalSettingsUpdate();
			return gS.updateCassandraConfig(fileString);

		} // end updateCassandraConfig
	
	@Operation(summary = "Update properties file (extracts predictor.name as campaign ID)")
		@RequestMapping(value="/updateProperties",method=RequestMethod.POST)
		public boolean updateProperties(@RequestHeader Map<String, String> headers, @RequestBody String fileString) throws IOException 
		{
		GlobalSettingsUpdate gS = new GlobalSettingsUpdate();
		
		// Extract campaign ID for logging
		String campaignId = gS.extractPredictorName(fileString);
		LOGGER.info("/updateProperties - detected campaignId: " + (campaignId != null ? campaignId : "(legacy)"));
		
		return gS.updateProperties(fileString);
		} // end updateProperties
	
	// Unlike /updateProperties, the campaign id comes from the URL path rather than from the file
	// contents.
	@Operation(summary = "Update properties file for a specific campaign")
		@RequestMapping(value="/updateProperties/{campaignId}",method=RequestMethod.POST)
		public boolean updateCampaignProperties(@RequestHeader Map<String, String> headers, 
			@PathVariable String campaignId, 
			@RequestBody String fileString) throws IOException 
		{
		LOGGER.info("/updateProperties/" + campaignId);
		GlobalSettingsUpdate gS = new GlobalSettingsUpdate();
		return gS.updateCampaignProperties(campaignId, fileString);
		} // end updateCampaignProperties
	
	@Operation(summary = "Update JSON config file (extracts deployment_id as campaign ID)")
		@RequestMapping(value="/updatePropertiesJson",method=RequestMethod.POST)
		public boolean updatePropertiesJSON(@RequestHeader Map<String, String> headers, @RequestBody String fileString) throws IOException 
		{
		GlobalSettingsUpdate gS = new GlobalSettingsUpdate();
		
		// Extract campaign ID for logging
		String campaignId = gS.extractDeploymentId(fileString);
		LOGGER.info("/updatePropertiesJson - detected campaignId: " + (campaignId != null ? campaignId : "(legacy)"));
		
		return gS.updatePropertiesJSON(fileString);
		} // end updatePropertiesJSON
	
	@Operation(summary = "Update JSON config file for a specific campaign")
		@RequestMapping(value="/updatePropertiesJson/{campaignId}",method=RequestMethod.POST)
		public boolean updateCampaignPropertiesJSON(@RequestHeader Map<String, String> headers, 
			@PathVariable String campaignId, 
			@RequestBody String fileString) throws IOException 
		{
		LOGGER.info("/updatePropertiesJson/" + campaignId);
		GlobalSettingsUpdate gS = new GlobalSettingsUpdate();
		return gS.updateCampaignPropertiesJSON(campaignId, fileString);
		} // end updateCampaignPropertiesJSON

	// A missing key parameter is passed on as the empty string.
	@Operation(summary = "Properties read key (legacy single-campaign)")
	@RequestMapping(value="/getProperty",method=RequestMethod.GET)
	public String getProperty(@RequestHeader Map<String, String> headers, @RequestParam(name="key", defaultValue = "") String propertyKey) throws IOException 
	{
		LOGGER.info("/getProperty");

		GlobalSettingsUpdate gS = new GlobalSettingsUpdate();

		return gS.readProperty ( propertyKey );

	} // End getProperty

	@Operation(summary = "Read property key from campaign properties file")
	@RequestMapping(value="/getProperty/{campaignId}",method=RequestMethod.GET)
	public String getCampaignProperty(@RequestHeader Map<String, String> headers, 
								@PathVariable String campaignId, 
								@RequestParam(name="key", defaultValue = "") String propertyKey) throws IOException 
	{
		LOGGER.info("/getProperty/" + campaignId + " key=" + propertyKey);
		GlobalSettingsUpdate gS = new GlobalSettingsUpdate();
		return gS.readCampaignProperty(campaignId, propertyKey);
	} // End getCampaignProperty

	@Operation(summary = "Read entire campaign properties file")
	@RequestMapping(value="/getCampaignProperties/{campaignId}",method=RequestMethod.GET)
	public String getCampaignProperties(@RequestHeader Map<String, String> headers, @PathVariable String campaignId) throws IOException 
	{
		LOGGER.info("/getCampaignProperties/" + campaignId);
		GlobalSettingsUpdate gS = new GlobalSettingsUpdate();
		return gS.readCampaignProperties(campaignId);
	} // End getCampaignProperties

	@Operation(summary = "Read entire campaign JSON config file")
	@RequestMapping(value="/getCampaignJson/{campaignId}",method=RequestMethod.GET)
	public String getCampaignJson(@RequestHeader Map<String, String> headers, @PathVariable String campaignId) throws IOException 
	{
		LOGGER.info("/getCampaignJson/" + campaignId);
		GlobalSettingsUpdate gS = new GlobalSettingsUpdate();
		return gS.readCampaignJson(campaignId);
	} // End getCampaignJson

	// Mapped to HTTP DELETE; the boolean from GlobalSettingsUpdate is returned as the body.
	@Operation(summary = "Delete campaign properties and JSON files")
	@RequestMapping(value="/deleteCampaignFiles/{campaignId}",method=RequestMethod.DELETE)
	public boolean deleteCampaignFiles(@RequestHeader Map<String, String> headers, @PathVariable String campaignId) 
	{
		LOGGER.info("/deleteCampaignFiles/" + campaignId);
		GlobalSettingsUpdate gS = new GlobalSettingsUpdate();
		return gS.deleteCampaignFiles(campaignId);
	} // End deleteCampaignFiles

	@Operation(summary = "List all persisted campaign property files")
	@RequestMapping(value="/listPersistedCampaigns",method=RequestMethod.GET)
	public java.util.List<String> listPersistedCampaigns(@RequestHeader Map<String, String> headers) 
	{
		LOGGER.info("/listPersistedCampaigns");
		GlobalSettingsUpdate gS = new GlobalSettingsUpdate();
		// Spring's message conversion sends the returned list as a JSON array.
		return gS.listPersistedCampaigns();
	} // End listPersistedCampaigns

	// The URL path is /campaignExists/{campaignId}, although the method is named
	// campaignPropertiesExist.
	@Operation(summary = "Check if campaign properties file exists")
	@RequestMapping(value="/campaignExists/{campaignId}",method=RequestMethod.GET)
	public boolean campaignPropertiesExist(@RequestHeader Map<String, String> headers, @PathVariable String campaignId) 
	{
		LOGGER.info("/campaignExists/" + campaignId);
		GlobalSettingsUpdate gS = new GlobalSettingsUpdate();
		return gS.campaignPropertiesExist(campaignId);
	} // End campaignPropertiesExist

}
