/*
 * Writes debug lines and exception stacks to rotating log files in a "log" folder on external
 * storage, through one static instance, m_module. open creates that instance once and appends to
 * logN.txt, where N is read from curId.data. close writes N back, so the next run continues in the
 * same file. After an exception stack brings the file to 1 MB, writing moves to the next of ten
 * files, numbered 0 to 9, and that file is truncated. printLog and printExceptionStack do nothing
 * unless opening succeeded.
 */
package com.example.estoolss;

import Data.Common;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;

//实现由程序调试时的信息输出在日志文件中，便于分析现场问题
public class RecordLog 
{
	/**
	 * 1,048,576 bytes, checked only after an exception stack has been written.
	 */
	final static int MAX_FILE_SIZE = 1*1024*1024;//日志文件的最大长度
	/**
	 * Kept in the range 0 to 9 and used to name the file logN.txt.
	 */
	int mCurrentFileId = 0;
	
	File mFile;
	PrintWriter mPrintWriter;
	
	String m_path;
	Object m_lockObject;
	boolean m_isOpen;
	
	public RecordLog()
	{
		m_isOpen = false;
	}
	
	public static RecordLog m_module = null;
	
	/**
	 * Only the first call has an effect; later calls are ignored until close.
	 */
	static void open(CharSequence path)
	{
		if(m_module == null)
		{
			m_module = new RecordLog();
			m_module.openReal(path);
		}
	}
	static void close()
	{
		if(m_module != null)
		{
			m_module.closeReal();
			// Clearing the reference lets a later open create a new instance and read the file
			// number again.
			m_module = null;
		}
	}
	static boolean isOpen()
	{
		return m_module==null ? false : m_module.isOpenReal(); 
	}
	static void printLog(CharSequence logInfo)
	{
		if(isOpen())
			m_module.printLogReal(logInfo);
	}
	static void printExceptionStack(Exception e)
	{
		if(isOpen())
			m_module.printExceptionStackReal(e);
	}
	
	//打开日志文件，并准备好文件环境
	private void openReal(CharSequence path)
	{
		try
		{
			if(!m_isOpen)
			{
				// The path is taken relative to the external storage root, so a path "app" gives
				// the folder app/log there.
				m_path = path.toString() + "/log";
				mCurrentFileId = loadCurrentId();//取到上次的文件编号
				// A stored value out of range, such as -1 or 12, becomes 0.
				if(mCurrentFileId<0 || mCurrentFileId>9)//如果到最大了，恢复到0
					mCurrentFileId = 0;
				
				File exportDir = new File(Environment.getExternalStorageDirectory(),m_path);
			    if (!exportDir.exists()) //如果目录不存在，创建目录  
			    	exportDir.mkdirs();
			    String sFile = "log" + mCurrentFileId + ".txt";
			    mFile = new File(exportDir, sFile);
			  
			    // Append mode keeps the lines written by earlier runs in the same file.
			    FileOutputStream fileOutputStream = new FileOutputStream(mFile, true);//文件输出流
				// Flushes at each line, so the lines before a crash are in the file.
				mPrintWriter = new PrintWriter(fileOutputStream, true);
				
				m_lockObject = new Object();
				
				// Set only once the writer exists; if any earlier step throws, the module stays
				// closed and printing is skipped.
				m_isOpen = true;
				
				mPrintWriter.println();
				mPrintWriter.println();
				mPrintWriter.println();
				mPrintWriter.println();
				mPrintWriter.println("------------新的开始-----------------");
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	//关闭日志文件
	private void closeReal()
	{
		if(m_isOpen)
		{
			saveCurrentId(mCurrentFileId);//保存当前文件编号
			
			mPrintWriter.close();
		}
	}
	
	private boolean isOpenReal()
	{
		return m_isOpen;
	}
	
	//打印日志信息
	private void printLogReal(CharSequence logInfo)
	{
		assert(logInfo != null);
		// The lock keeps each timestamp together with its line when several threads write.
		synchronized(m_lockObject)
		{
			mPrintWriter.print(Common.getCurDatetime());
			mPrintWriter.println(logInfo.toString());
		}
	}
	
	//打印异常的堆栈信息
	private void printExceptionStackReal(Exception e)
	{
		try
		{
			//异常字符串
			synchronized(m_lockObject)
			{
				mPrintWriter.println();
				mPrintWriter.println();
				mPrintWriter.println(Common.getCurDatetime());
				e.printStackTrace(mPrintWriter);
				mPrintWriter.flush();
				// The length is read after the flush, so it includes the stack just written.
				if(mFile.length() >= MAX_FILE_SIZE)//如果文件长度达到1M，切换文件
					changedFile();
			}
		}
		catch (Exception e2) 
		{
			e2.printStackTrace();
		}
	}
	
	//切换文件，更换文件名
	private void changedFile()
	{
		try
		{
			File exportDir = new File(Environment.getExternalStorageDirectory(),m_path);
		    if (!exportDir.exists()) //如果目录不存在，创建目录  
		    	exportDir.mkdirs();
		    // Wraps from 9 to 0, so at most ten files are used; log0.txt follows log9.txt.
		    ++mCurrentFileId;
		    if(mCurrentFileId<0 || mCurrentFileId>9)//如果到最大了，恢复到0
		    	mCurrentFileId = 0;
		    
		    String sFile = "log" + mCurrentFileId + ".txt";
		    mFile = new File(exportDir, sFile);
		  
		    // Not append mode, so the next file loses what it held from its earlier round. The
		    // stream is opened before the old writer closes, so if opening fails the old writer
		    // stays in use.
		    FileOutputStream fileOutputStream = new FileOutputStream(mFile, false);//文件输出流
		    mPrintWriter.close();
		    mPrintWriter = new PrintWriter(fileOutputStream, true);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	
	//从数据文件中加载文件编号
	private int loadCurrentId()
	{
		int curId = 0;
		try
		{
			File exportDir = new File(Environment.getExternalStorageDirectory(),m_path);
		    if (!exportDir.exists()) //如果目录不存在，创建目录  
		    	exportDir.mkdirs();
		    String sFilePath = "curId.data";
		    if(!(new File(exportDir, sFilePath)).exists())
		    {
		    	(new File(exportDir, sFilePath)).createNewFile();
		    	
		    	curId = 0;
		    }
		    else
		    {
				DataInputStream dis = new DataInputStream(new FileInputStream(new File(exportDir, sFilePath)));
		        // The number is one signed byte, matching writeByte in saveCurrentId; a new, empty
		        // file throws here, which leaves 0.
		        curId = dis.readByte();
		        dis.close();
		    }
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return curId;
	}
	//保存当前的文件编号，以便下次继续写入该文件
	private void saveCurrentId(int curId)
	{
		try
		{
			File exportDir = new File(Environment.getExternalStorageDirectory(),m_path);
		    if (!exportDir.exists()) //如果目录不存在，创建目录  
		    	exportDir.mkdirs();
		    String sFilePath = "curId.data";
		    if(!(new File(exportDir, sFilePath)).exists())
		    	(new File(exportDir, sFilePath)).createNewFile();
		    
			DataOutputStream dos = new DataOutputStream(new FileOutputStream(new File(exportDir, sFilePath)));
	        
	        // writeByte keeps only the low 8 bits, which holds the values 0 to 9.
	        dos.writeByte(curId);
	        dos.flush();
	        dos.close();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
}
