/*
 * HTTP response handler for the resource pack download started by UpdateManager. A 200 response is
 * unpacked into /data/data/<package>/ptsdk/. A body starting with the bytes ptg is saved to a file
 * and extracted as a password-protected zip. Any other body is read as a plain zip whose entries
 * are written with a .tmp suffix. onFinish, which the library calls after success or failure,
 * strips the .tmp suffixes and sends 1688. Non-200 responses and exceptions also send 1688.
 */
package com.talsavia.ptsdk.update;

import android.os.Handler;

import com.loopj.android.http.BinaryHttpResponseHandler;
import com.talsavia.ptsdk.net.ResourceUrl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.Header;

class PackageDownloadHandler extends BinaryHttpResponseHandler {
	final UpdateManager manager;
	private final Handler handler;

	PackageDownloadHandler(UpdateManager manager, String[] allowedContentTypes, Handler handler) {
		super(allowedContentTypes);
		this.manager = manager;
		this.handler = handler;
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] data,
			Throwable throwable) {
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers,
			byte[] data) {

		try {
			if (statusCode == 200) {

				// Reading the first three bytes needs a body of at least three bytes; a shorter
				// one throws, and the outer catch turns that into message 1688.
				byte[] temp = new byte[3];
				for (int i = 0; i < temp.length; i++) {
					temp[i] = data[i];
				}

				String flags = new String(temp);

				// "ptg" packages: 4th byte rotates the password, the rest is a protected zip
				if (!flags.equals("ptg")) {
					
					ByteArrayInputStream dataStream = new ByteArrayInputStream(data);
					
					ZipInputStream zip = new ZipInputStream(dataStream);
					String uncompressPath = "/data/data/" + manager.packageName + "/ptsdk/";
			        ZipEntry entry;
			        byte[] buf = new byte[4096];
			        File file;
			        List<File> extracted = new ArrayList<File>();
			        try {
			            String basePath = new File(uncompressPath).getCanonicalPath() + File.separator;
			            while ((entry = zip.getNextEntry()) != null) {
			                // Each entry is written as its name plus .tmp, so partly written files
			                // keep that suffix until renameTmpFiles runs.
			                file = new File(uncompressPath + entry.getName() + ".tmp");
			                // Rejects any entry whose canonical path leaves the ptsdk directory,
			                // such as a name containing ../, and aborts the whole extraction.
			                if (!file.getCanonicalPath().startsWith(basePath)) {
			                    throw new IOException("Zip entry is outside the target directory: " + entry.getName());
			                }
			                if (entry.isDirectory()) {
			                    file.mkdirs();
			                } else {
			                    int c;
			                    File parentFile = file.getParentFile();
			                    if( !parentFile.exists()){
			                        parentFile.mkdirs();
			                    }
			                    // Recorded before writing, so a file that fails partway through is
			                    // also deleted by the catch below.
			                    extracted.add(file);
			                    FileOutputStream out = new FileOutputStream(file);
			                    try {
			                        while ((c = zip.read(buf)) > 0) {
			                            out.write(buf, 0, c);
			                        }
			                    } finally {
			                        out.close();
			                    }
			                }
			                dataStream.close();
			                zip.closeEntry();
			            }
			        } catch (IOException e) {
			            e.printStackTrace();
			            // a broken pack installs nothing: onFinish renames only complete packs
			            for (File f : extracted) {
			                f.delete();
			            }
			        }
					
				} else {
					// The fourth byte, read as signed, sets the rotation of packageName!sign that
					// becomes the zip password.
					byte b = data[3];
					String dir = ResourceUrl.rotate(manager.packageName, manager.signKey, b);

					// Drops the four header bytes: ptg plus the rotation byte.
					byte[] zip = new byte[data.length - 4];
					for (int i = 0; i < zip.length; i++) {
						zip[i] = data[i + 4];
					}

					/**
					 * 保存到本地
					 */
					File insatllfile = new File("/data/data/" + manager.packageName
							+ "/ptsdk/zip");
					File parentFile = insatllfile.getParentFile();
					if (!parentFile.exists())
						parentFile.mkdirs();
					try {
						FileOutputStream fos = new FileOutputStream(
								insatllfile);
						try {
							fos.write(zip);
							fos.flush();
						} finally {
							fos.close();
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					File zipFile = new File("/data/data/" + manager.packageName
							+ "/ptsdk/zip");
					// extractArchive deletes the zip file after it extracts; a ZipException goes
					// to the outer catch.
					UpdateManager.extractArchive(zipFile, "/data/data/"
							+ manager.packageName + "/ptsdk/", dir);
				}
			} else {
				handler.sendEmptyMessage(1688);
			}
		} catch (Exception e) {
			handler.sendEmptyMessage(1688);
			e.printStackTrace();
		}
	}

	@Override
	public void onFinish() {
		// Runs whether or not the download succeeded, and before 1688 is sent, so receivers of
		// 1688 see the final file names.
		manager.renameTmpFiles("/data/data/" + manager.packageName + "/ptsdk/");
		if (handler != null) {
			handler.sendEmptyMessage(1688);
		}
	}
}
