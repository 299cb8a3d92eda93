package com.pridalor.slipstream.utils.types;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.GdxRuntimeException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A FileHandle for an entry inside a zip archive. Every read opens a fresh stream on the entry,
 * and child, parent and sibling handles stay inside the same archive.
 */
public class ArchiveFileHandle extends FileHandle
{
	/**
	 * The open archive, shared by every handle derived from this one; null when the archive could
	 * not be opened.
	 */
	private final ZipFile root;
	private final ZipEntry entry;
	
	/**
	 * @param root The opened archive, or null if it could not be opened.
	 * @param path The entry name, with '/' separators.
	 */
	public ArchiveFileHandle(final ZipFile root, final String path)
	{
		// Backslashes become '/', because zip entry names use '/' and the entry is looked up by
		// this path.
		super(path.replace('\\', '/'), Files.FileType.Internal);
		this.root = root;
		// Null when there is no archive or no entry of this name; exists() is then false and
		// read() throws.
		this.entry = root == null ? null : root.getEntry(path());
	}
	
	@Override
	public InputStream read()
	{
		if(entry == null) throw new GdxRuntimeException("File not found in archive: " + path());
		try {
			return root.getInputStream(entry);
		} catch (IOException e) {
			throw new GdxRuntimeException("Error reading file from archive: " + path(), e);
		}
	}
	
	@Override
	public boolean exists()
	{
		return entry != null;
	}
	
	@Override
	public boolean isDirectory()
	{
		return entry != null && entry.isDirectory();
	}
	
	@Override
	public long length()
	{
		// ZipEntry.getSize() gives -1 when the archive does not record the size.
		return entry == null ? 0 : entry.getSize();
	}
	
	@Override
	public long lastModified()
	{
		return entry == null ? 0 : entry.getTime();
	}
	
	@Override
	public FileHandle child(String name)
	{
		// At the archive root the path is empty, so the child gets no leading '/', which zip entry
		// names never have.
		return new ArchiveFileHandle(root, path().isEmpty() ? name : path() + "/" + name);
	}
	
	@Override
	public FileHandle sibling(String name)
	{
		// Going through parent() keeps the sibling inside the same archive.
		return parent().child(name);
	}
	
	@Override
	public FileHandle parent()
	{
		File parent = file.getParentFile();
		// A top-level entry has no parent, so its parent is the archive root, the empty path.
		return new ArchiveFileHandle(root, parent == null ? "" : parent.getPath());
	}
}
