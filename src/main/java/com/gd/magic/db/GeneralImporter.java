/*
 * Imports CSV data rows by running a Groovy script once per row, with the row bound to the script
 * variable r. The script comes from one of two places. In the first, a deployed data file holds it
 * between header lines, and each row is passed as a String array. In the second, an XML config
 * under importdata holds it, and each row is passed as a map keyed by column name. The upload step
 * only previews titles and sample rows; importDataFile or importDataOnly then feed a reader into
 * importRows. importRows reports progress, stops at the first failing row and returns an
 * ImportResult.
 */
package com.gd.magic.db;

import com.gd.magic.FileReceiver;
import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.Request;
import com.gd.magic.Response;
import com.gd.magic.Service;
import com.gd.magic.ejb3.EjbService;
import com.gd.magic.groovy.GroovyService;
import com.gd.magic.progress.ProgressService;
import com.gd.magic.util.CSVReader;
import com.gd.magic.util.JSONFormatter;

import groovy.lang.Script;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 用于上传文件，解析文件内容，执行数据导入操作。
 * 
 * <p/>上传的文件为以逗号为分隔符的CSV文件。
 * 
 * <p/>数据行由groovy脚本导入，脚本中以变量r访问当前数据行。脚本可以通过以下方式提供：
 * <pre>
 * 一 在数据文件内部包含一个文件头，脚本放在&lt;header&gt;和&lt;/header&gt;之间，数据行以数组形式传给脚本。
 * 二 将脚本外部化为一个xml文件，该xml文件布置在importdata目录下，其中配置数据列和脚本，
 *   数据行以列名为键的map传给脚本。
 * </pre>
 * <p/>依赖于groovy服务, progress服务（来提供进度信息）
 * <p/>所有服务访问必须采用MagicFactory.getService()获得。
 *
 */
public class GeneralImporter implements Service{
	static Logger logger = Logger.getLogger(GeneralImporter.class);
	/**
	 * Both services are looked up once, when the instance is created.
	 */
	EjbService ejbService = MagicFactory.getService(EjbService.class);
	ProgressService progressService = MagicFactory.getService(ProgressService.class);
	
	public List<ImportColumn> getImportColumns(String headFile)
	{
		// Columns come back in the order of the column elements in the XML file.
		ImportDataConfig cfg = loadConfig(headFile);
		return cfg.getColumns();
	}
	
	private ImportDataConfig loadConfig(String headFile)
	{
		ImportDataConfig cfg = configCache.get(headFile);
		// Reloads when nothing is cached or when the file's modification time differs from the one
		// recorded at the last load, so edited config files are picked up without a restart.
		if(cfg==null||cfg.getFile().lastModified()!=cfg.lastModified)
		{
			// For a headFile of orders, this resolves to /importdata/orders.xml.
			File f = MagicFactory.getDeployFile("/importdata/"+headFile+".xml");
			
			if(f==null)
			{
				throw new MagicException("head file "+headFile+" not found");
			}
			cfg = new ImportDataConfig();
			cfg.file = f;
			cfg.lastModified = f.lastModified();
		
			try{
				SAXReader reader = new SAXReader();
				Document doc = reader.read(f);
				Element root = doc.getRootElement();
				List<Element> items = root.selectNodes("column");
				List<ImportColumn> columns = new ArrayList<ImportColumn>(items.size());
				ImportColumn col = null;
				for(Element e:items)
				{
					col = new ImportColumn();
					col.name = e.attributeValue("name");
					if(col.name==null)
					{
						throw new MagicException(headFile+": column name cant be null");
					}
					col.title = e.attributeValue("title");
					if(col.title==null)
					{
						throw new MagicException(headFile+": column title cant be null");
					}
					columns.add(col);
				}
				
				cfg.setColumns(columns);
				
				Element script = (Element)root.selectSingleNode("script");
				if(script==null||script.getText()==null)
				{
					throw new MagicException(headFile+": script cant be null");
					
				}
				cfg.setScript(script.getText());
			}catch(MagicException ex)
			{
				throw ex;
			}catch(Exception ex)
			{
				throw new MagicException(headFile+":解析文件头失败",ex);
			}
			// The cache is updated only after a fully successful parse, so a broken file is
			// retried on the next call.
			configCache.put(headFile, cfg);
		}
		
		return cfg;
	}
	
	
	/**
	 * The same Script object is reused for every row, so r is overwritten on each call. importRows
	 * reaches this method through getProxy() rather than calling it directly.
	 */
	void runScript(Script script,Object row) throws Exception
	{
		script.setProperty("r", row);
		script.run();
	}
	
	private String extractAttribute(String line,String attr)
	{
		
		// The prefix starts with a space, so the attribute must follow another token on the line;
		// with <header columns="5">, this returns 5.
		String prefix = " "+attr+"=\"";
		int start = line.indexOf(prefix);
		if(start>0)
		{
			int end = line.indexOf("\"", start+prefix.length());
			return line.substring(start+prefix.length(), end);
		}
		return null;
	}
	
	
	//脚本通过代理对象执行
	GeneralImporter proxy;
	/**
	 * Created lazily on first use and kept for later calls.
	 */
	public GeneralImporter getProxy()
	{
		if(proxy==null)
		{
			proxy = MagicFactory.getProxy(GeneralImporter.class);
		}
		return proxy;
	}
	

	/**
	 * Keyed by headFile name, without the .xml suffix.
	 */
	private Map<String,ImportDataConfig> configCache = new HashMap<String,ImportDataConfig>();
	
	//将数据行转换为以列名为键的map
	private Map<String,String> toRowMap(String[] values,String[] columnNames)
	{
		
		Map<String,String> m = new HashMap<String,String>();
		// Values are paired with names by position, so a row must not have more values than there
		// are column names.
		for(int i=0;i<values.length;i++)
		{
			m.put(columnNames[i], values[i]);
		}
		return m;
	}
	
	
	/**
	 * tokenCount is used only when positive. When columnNames is given, tokenCount is replaced by
	 * the number of names, and empty or null names are rejected before any row is read.
	 */
	ImportResult importRows(BufferedReader reader,String script,int tokenCount,String[] columnNames) throws IOException
	{
		ImportResult result = new ImportResult();
		Long taskId = progressService.init(logger, "开始检查数据标题");
		
		CSVReader cr = new CSVReader(reader);
		if(columnNames!=null)
		{
			tokenCount = columnNames.length;
			if(tokenCount==0)
			{
				throw new MagicException("column titles can't be empty");
			}
			for(String s:columnNames)
			{
				if(s==null)
				{
					throw new MagicException("column titles can't contain empty value");	
				}
			}
		}
		if(tokenCount>0)
		{
			cr.setTokenCount(tokenCount);
		}
		// Reads the whole remaining input into memory first, so the total is known for progress
		// percentages.
		List<String[]> data = cr.readAll();
		String[] line = null;
		//先计算总行数
		int total = data.size();
		GroovyService groovy = MagicFactory.getService(GroovyService.class);
		Script s = groovy.createScriptObj(script);
		int i;
		for(i=0;i<data.size();i++)
		{
			line = data.get(i);
			try{

				// A String array is passed when there are no column names, as with the inline
				// header; otherwise a map keyed by name is passed.
				getProxy().runScript(s,columnNames==null?line:toRowMap(line,columnNames));
				// Progress runs from 5 to 100 percent and is updated every 10 rows; at i=20 of 100
				// rows it is 5+round(0.2*95)=24.
				if(i>0&&i%10==0)
				{
					int percent = 5+(int)Math.round(((i+0.0)/total)*95);
					progressService.update(logger, taskId, percent,"已处理"+i+"行数据");
				}
			}catch(Throwable err)
			{
				result.setError(err);
				result.setLine(line);
				// After a break, i is the index of the failing row, which is also the count of
				// rows that succeeded. Without an error, i equals total.
				break;
			}
		}
		progressService.update(logger, taskId, 100,"数据导入完成,共"+total+"条数据,成功导入"+i+"条");
		result.setTotal(total);
		result.setSuccess(i);
		
		return result;
		
	}
	//执行部署的数据文件，文件头包含在文件中，需要放在<header>和</header>之间。上传目录下的文件不执行其文件头脚本
	public ImportResult importDataFile(String serverFileName) throws IOException
	{
		File uploadDir = new File(MagicFactory.getAppContext().getRealPath("workspace/upload"));
		// Resolves the name against the parent of the upload directory. A path that falls inside
		// workspace/upload yields a null stream and so reaches the not-found error, which means
		// uploaded files are never run with their own header scripts.
		InputStream is = new File(uploadDir.getParentFile(), serverFileName).getCanonicalPath().startsWith(
				uploadDir.getCanonicalPath() + File.separator) ? null : MagicFactory.getDeployFileStream(serverFileName);
		BufferedReader reader = null;
		if(is==null)
		{
			throw new MagicException("没有发现文件"+serverFileName);
		}
		try{
			
			// The file's first lines must be the header; parseHeader consumes them, so importRows
			// only sees data rows.
			reader = new BufferedReader(new InputStreamReader(is,MagicFactory.getHelper().getEncoding()));
			InlineDataHeader hd = parseHeader(reader);
			return this.importRows(reader, hd.getScript(), hd.getTokenCount(),null);
		}finally{
			
			if(is!=null)
			{
				try{
					is.close();
				}catch(Exception ex)
				{}
			}
			if(reader!=null)
			{
				try{
					reader.close();
				}catch(Exception ex)
				{}
			}
		}
		
	}
	

	
	
	/**
	 * 上传数据文件
	 * @param req
	 * @param resp
	 */
	public void upload(Request req,Response resp)
	{
		FileReceiver receiver = null;
		try{
			receiver = new FileReceiver();
			Map<String,FileReceiver> m = new HashMap<String,FileReceiver>();
			m.put("dataFile", receiver);
			// Binds the multipart field dataFile to the receiver; a request without that field
			// fails with the no-data message.
			req.prepareMultiPart(m);
			if(!receiver.isReceived())
			{
				throw new Exception("没有上传数据");
			}
		}catch(Throwable e)
		{
			logger.error("error while uploading",e);
			// Errors are written back as a JSON-like object with an error key instead of being
			// thrown.
			resp.getWriter().println("{error:"+JSONFormatter.objectToStr(e.getMessage())+"}");
			return;
		}
		Map<String,Object> result = new HashMap<String,Object>();
		BufferedReader reader = null;
		InputStream is = null;
		File f = receiver.getFile();
		try{
			result.put("serverFileName", f.getAbsolutePath());
			String encoding = req.getParameter("fileEncoding");
			is = new FileInputStream(f);
			// When the fileEncoding parameter is missing, GBK is used.
			reader = new BufferedReader(new InputStreamReader(is,encoding!=null?encoding:"GBK"));
			String[] line = null;
			CSVReader cr = new CSVReader(reader);
			List<Object> content = new ArrayList<Object>();
			//读取第一行作为标题
			line = cr.readNext();
			String[] titles = line;
			//读取sampleSize行样本数据(默认20行)，不足则全部读出。
			int i=0;
			int sampleSize = 20;
			// A missing or non-numeric sampleSize parameter keeps the default of 20.
			try{
				sampleSize = Integer.parseInt(req.getParameter("sampleSize"));
			}catch(Exception ex)
			{}
			System.out.println("sampleSize:"+sampleSize);
			// readNext is called before the count is checked, so one more row than sampleSize is
			// read but not stored.
			while((line=cr.readNext())!=null&&i<sampleSize)
			{
				content.add(line);
				i++;
			}
			result.put("titles", titles);
			result.put("samples", content);
			resp.getWriter().println(JSONFormatter.objectToStr(result));
			
		}catch(IOException e)
		{
			logger.error("error while parsing data",e);
			resp.getWriter().println("{error:"+JSONFormatter.objectToStr(e.getMessage())+"}");
			return;
		}finally{
			if(is!=null)
			{
				try{
					is.close();
				}catch(Exception ex)
				{}
			}
			if(reader!=null)
			{
				try{
					reader.close();
				}catch(Exception ex)
				{}
			}
		}
	}
	//使用外部的脚本文件以及数据方式执行导入。列titles必须要和导入字段的顺序一致。
	public ImportResult importDataOnly(String headFile,String datafile,String[] columnNames,String encoding) throws IOException
	{
		BufferedReader reader = null;
		InputStream is = null;
		try{
			
			is = new FileInputStream(datafile);
			reader = new BufferedReader(new InputStreamReader(is,encoding!=null?encoding:"GBK"));
			CSVReader cr = new CSVReader(reader);
			// Skips the title row, which upload returned as titles; importRows then starts at the
			// first data row.
			cr.readNext();//skip the title
			ImportDataConfig config = loadConfig(headFile);
			if(columnNames==null)
			{
				throw new MagicException("没有定义数据列");
			}
			
			// columnNames must follow the order of the data fields in the file, since values are
			// matched to names by position.
			ImportResult result =  this.importRows(reader, config.getScript(),columnNames.length, columnNames);
			if(result.getError()!=null)
			{
				// Failures are logged here but still returned in the result rather than thrown.
				logger.error("数据导入发生错误", result.toException());
			}
			return result;
		}finally{
			if(is!=null)
			{
				try{
					is.close();
				}catch(Exception ex)
				{}
			}
			if(reader!=null)
			{
				try{
					reader.close();
				}catch(Exception ex)
				{}
			}
		}
		
	}
	

	private InlineDataHeader parseHeader(BufferedReader reader)
	{
		InlineDataHeader header = new InlineDataHeader();
		try{

			String line = null;
			String HEAD_STAT = "<header";
			// The first line must start with <header, and may carry a columns attribute that sets
			// the token count.
			if((line=reader.readLine())==null||!line.startsWith(HEAD_STAT))
			{
				throw new MagicException("错误的文件头,文件头必须是"+HEAD_STAT);
			}
			String columnNum = this.extractAttribute(line, "columns");
			if(columnNum!=null)
			{
				header.setTokenCount(Integer.parseInt(columnNum));
			}
			
			StringBuffer script = new StringBuffer();
			String END_STAT = "</header>";
			while((line=reader.readLine())!=null&&!line.startsWith(END_STAT))
			{
				// Lines up to the closing </header> line are joined as the script, each followed
				// by \n\r.
				script.append(line).append("\n\r");
			}
			
			// Reaching the end of the input without a </header> line is an error, so a header with
			// no end marker never becomes a script.
			if(line==null||!line.startsWith(END_STAT))
			{
				throw new MagicException("错误的文件头，没有结束字符串:"+END_STAT);
			}
			header.setScript(script.toString());
		}catch(Exception ex)
		{
			throw new MagicException("解析文件头失败",ex);
		}
		return header;
	}
}
