/*
 * Merges several script or style files into one temporary file and runs the YUI compressor on that
 * file. If there are fewer than two input files, the arguments go to the compressor unchanged.
 * Options are kept apart from file names, and the merged file is added after the options and
 * deleted once compression returns.
 */
package com.gd.web.util;

import com.gd.magic.MagicException;
import com.yahoo.platform.yui.compressor.YUICompressor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CompressJs {

	/**
	 * 编译
	 * @param args
	 */
	public static void main(String[] args) {
		//组织命令行入参
		if(args == null){
			YUICompressor.main(null);
			return;
		}
		List<String> js = new ArrayList<String>();
		List<String> cmds = new ArrayList<String>();
		// Any argument starting with "-" is an option, and -o, --type, --charset and --line-break
		// also take the next argument as their value. For example, "-o out.js a.js b.js" gives
		// cmds [-o, out.js] and js [a.js, b.js].
		for(int i = 0; i < args.length;){
			String arg = args[i];
			if(arg.startsWith("-")){
				cmds.add(arg); i++;
				//带值的选项
				if(i < args.length && ("-o".equals(arg) || "--type".equals(arg) || "--charset".equals(arg) || "--line-break".equals(arg))){
					cmds.add(args[i]); i++;
				}
			}else {
				js.add(arg);
				i++;
			}
		}
		if(js.size() < 2){
			YUICompressor.main(args);
			return;
		}
		/**
		 * 创建一个临时文件,合辑所有js
		 */
		String extension = js.get(0).substring(js.get(0).lastIndexOf("."));
		
		// The temporary file keeps the first input's extension, for example ".js", so the merged
		// file has the same suffix as its inputs.
		String tempFileName = "_" + System.currentTimeMillis() + Math.random() + extension;
		System.out.println("创建临时文件" + tempFileName);
		File tempFile = new File(tempFileName);
		FileInputStream in = null;
		FileOutputStream out = null;
		byte[] buff = new byte[1024];
		int len;
		try {
			out = new FileOutputStream(tempFile);
			for(String path:js){
				try {
					System.out.println("写入" + path);
					in = new FileInputStream(path);
					while((len = in.read(buff))!=-1){
						out.write(buff, 0 , len);
					}
					// The newline after each file keeps the last line of one file from running
					// into the first line of the next.
					out.write('\n'); out.flush();
				} catch (IOException e) {
					throw new MagicException(e);
				} finally{
					if(in != null){try{in.close();}catch(Exception e){}}
				}
			}
		} catch (IOException e) {
			throw new MagicException(e);
		} finally{
			if(out != null){try{out.close();}catch(Exception e){}}
		}
		cmds.add(tempFileName);
		//压缩合辑文件
		System.out.println("压缩临时文件" + tempFileName);
		YUICompressor.main(cmds.toArray(new String[cmds.size()]));
		//删除临时文件
		System.out.println("删除临时文件" + tempFileName);
		if(tempFile.exists()){
			tempFile.delete();
		}
		
		
	}


}
