/*
 * Serves REST handlers that add, change and delete ingest blocks in an SRS ingest configuration
 * file, then run a reload script. Each handler reads the whole file into a StringBuffer through
 * readSrsConf. It edits that buffer as text, finding "ingest  <id>{" headers and their closing
 * braces with getRightBracketsIndex, then writes it back with writeToSrsConf. Unless debug mode is
 * on, it then calls execShell. New blocks go just after the "__defaultVhost__" marker. The file
 * path comes from Location, or from the classpath ingest.conf in debug mode, and the three
 * handlers are synchronized while the write also holds a static one-permit semaphore.
 */
package com.alnelix.srsagent.api;

import com.alnelix.srsagent.entity.IngestUnitEntity;
import com.alnelix.srsagent.entity.Location;
import com.alnelix.srsagent.model.ErrorInfo;
import com.alnelix.srsagent.model.StreamInfo;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.annotations.ApiParam;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.Semaphore;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import net.sf.json.JSONArray;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class StreamAddressesApiController implements StreamAddressesApi {
    private static final Logger logger = Logger.getLogger(StreamAddressesApiController.class);
    private final ObjectMapper objectMapper;
    private final HttpServletRequest request;
    /**
     * When true, handlers edit the classpath copy of ingest.conf instead of the Location path and
     * skip the reload script; setIsDebug changes it at runtime.
     */
    private boolean isDebug = false;
    @Override
	public void setIsDebug(boolean isDebug) {
		this.isDebug = isDebug;
	}

	@Autowired
	private Location location;

    /**
     * Static, so its single permit is shared by every instance; each handler holds it only around
     * writeToSrsConf, in addition to the per-instance synchronized lock.
     */
    public static Semaphore semaphore = new Semaphore(1);

    @org.springframework.beans.factory.annotation.Autowired
    public StreamAddressesApiController(ObjectMapper objectMapper, HttpServletRequest request) {
        this.objectMapper = objectMapper;
        this.request = request;
    }
 
    public synchronized ResponseEntity<ErrorInfo> streamAddressesDelete(@NotNull@ApiParam(value = "设备id(调用形式 device-id=1&device-id=2)" ,required=true ) @Valid @RequestParam(value = "device-id", required = true) List<String> deviceIds
) {
    	logger.info("***************** call streamAddressesDelete method begin *****************");
    	logger.info("Input Parameters: "+ JSONArray.fromObject(deviceIds).toString());
    	
		// An empty id list is rejected with 400 before any file is touched.
		if(deviceIds.size() == 0) {
			logger.info("设备id未输入!");
			return new ResponseEntity<ErrorInfo>(new ErrorInfo(400, "Bad Request", "设备id未输入!"), HttpStatus.BAD_REQUEST);
		}
    	
    	StringBuffer sb = null;
    	File srsConfig = null;
    	if(isDebug) {
    		 ClassPathResource resource = new ClassPathResource("ingest.conf");  
	    	try {
	    		srsConfig = resource.getFile();
			} catch (IOException e) {
				logger.error("读取文件失败: "+e.getMessage());
				return new ResponseEntity<ErrorInfo>(new ErrorInfo(500, "Internal Server Error", "读取文件失败!"), HttpStatus.INTERNAL_SERVER_ERROR);
			}
    	}else {
    		srsConfig = new File(location.getIngest());
    	}
		 
		try {
			sb = new StringBuffer();
			readSrsConf(srsConfig,sb); //读取配置文件
		} catch (IOException e) {
			logger.error("读取配置文件时出错："+e.getMessage());
			// A read failure is reported as 400 here, while a failed lookup of the debug file
			// above gives 500.
			return new ResponseEntity<ErrorInfo>(new ErrorInfo(400, "Bad Request", "读取配置文件时出错!"), HttpStatus.BAD_REQUEST);
		}
		
		//去除配置中不存在的设备id
		ListIterator<String> iterator = deviceIds.listIterator();
		// Dropping unknown ids from the caller's list first means indexOf in the next loop finds
		// every remaining header, so startIndex is never -1 there.
		while (iterator.hasNext()) {
			String deviceId = iterator.next();
			
			if(!sb.toString().contains("ingest  "+deviceId+"{")) {
				logger.info("原配置信息不存在：deviceId = "+deviceId);
					iterator.remove();
			}	
		}
		
		for (String deviceId : deviceIds) {
			// Headers match literally as "ingest", two spaces, the id and "{"; matching starts at
			// the header so nested blocks are skipped, e.g. a header at 120 whose closing brace is
			// at offset 40 of subString gives endIndex 160.
			int startIndex = sb.indexOf("ingest  "+deviceId+"{");
			String subString = sb.substring(startIndex);
			int endIndex = getRightBracketsIndex(subString, startIndex);
			if(endIndex == -1) {
				return new ResponseEntity<ErrorInfo>(new ErrorInfo(500, "Internal Server Error", "配置文件语法错误!"), HttpStatus.INTERNAL_SERVER_ERROR);
			}
			// readSrsConf ends every line with a newline, so one follows the closing brace; the
			// whitespace run after it is cut first because it lies past the block, which keeps
			// startIndex and endIndex valid for the delete that follows.
			int index_konghang = sb.indexOf("\n", endIndex);
			int blankEnd=index_konghang;
			while(blankEnd < sb.length() && Character.isWhitespace(sb.charAt(blankEnd))) blankEnd++; //跳过块后的空白
			sb.replace(index_konghang, blankEnd, "");
			sb.delete(startIndex, endIndex+1);
		}
		 
		try {
			semaphore.acquire();
			writeToSrsConf(srsConfig, sb);
		} catch (Exception e) {
			logger.error("删除流地址重写配置文件失败："+e.getMessage());
			return new ResponseEntity<ErrorInfo>(new ErrorInfo(500, "Internal Server Error", "写入配置文件失败"), HttpStatus.INTERNAL_SERVER_ERROR);
		}finally {
			semaphore.release();
		}
		 
		
	   try {
			// The reload runs only after a successful write, and the script gets the single
			// argument srs.
			if(!isDebug)
				execShell(location.getReload(),location.getReload()+" srs");
		} catch (Exception e) {
			logger.error("重载srs服务器失败："+e.getMessage());
			return new ResponseEntity<ErrorInfo>(new ErrorInfo(500, "Internal Server Error", "重载srs服务器失败!"), HttpStatus.INTERNAL_SERVER_ERROR);
		}
		
		logger.info("***************** call streamAddressesDelete method success *****************");
		return new ResponseEntity<ErrorInfo>(new ErrorInfo(HttpStatus.OK.value(), HttpStatus.OK.getReasonPhrase(), "删除流地址成功!"), HttpStatus.OK);
    }
 
    
    /**
     * Validation runs before the file is opened, so a rejected request leaves the configuration
     * untouched.
     */
    public synchronized ResponseEntity<ErrorInfo> streamAddressesPost(@ApiParam(value = "流地址信息" ,required=true )  @Valid @RequestBody List<StreamInfo> streamInfos
) {
    	logger.info("***************** call streamAddressesPost method begin *****************");
    	logger.info("Input Parameters: "+ JSONArray.fromObject(streamInfos).toString());
		
		ErrorInfo errorInfo = validateAddressesParams(streamInfos);
		if(errorInfo.getErrorCode() != 200) {
			logger.error("call streamAddressesPost method error : "+errorInfo.getTag());
			return new ResponseEntity<ErrorInfo>(errorInfo, HttpStatus.BAD_REQUEST);
		}
		
		StringBuffer sb = null;
    	File srsConfig = null;
    	if(isDebug) {
    		 ClassPathResource resource = new ClassPathResource("ingest.conf");  
	    	try {
	    		srsConfig = resource.getFile();
			} catch (IOException e) {
				logger.error("读取文件失败: "+e.getMessage());
				return new ResponseEntity<ErrorInfo>(new ErrorInfo(500, "Internal Server Error", "读取文件失败!"), HttpStatus.INTERNAL_SERVER_ERROR);
			}
    	}else {
    		srsConfig = new File(location.getIngest());
    	}
		 
		try {
			sb = new StringBuffer();
			readSrsConf(srsConfig,sb); //读取配置文件
		} catch (IOException e) {
			logger.error("读取配置文件时出错："+e.getMessage());
			return new ResponseEntity<ErrorInfo>(new ErrorInfo(400, "Bad Request", "读取配置文件时出错!"), HttpStatus.BAD_REQUEST);
		}
    	
    	// Entries whose id already has a block are removed from the request list in place, so this
    	// handler only adds new devices and never writes a second header for an id.
    	clearRepeatAddress(streamInfos, sb);
    	
    	// The marker is 16 characters, so +18 lands two characters past its end; if the marker is
    	// absent, indexOf gives -1 and the offset becomes 17.
    	int offset = sb.indexOf("__defaultVhost__")+18; //记录插入点
    	// Every block is inserted at the same offset, so later entries end up above earlier ones:
    	// for [a, b] the file lists b's block before a's.
    	for (StreamInfo temp : streamInfos) {
			IngestUnitEntity ingestUnitEntity = new IngestUnitEntity();
			ingestUnitEntity.setIngestId(temp.getDeviceId());
			ingestUnitEntity.setInputAddress(temp.getIngestStream());
			ingestUnitEntity.setIsEnabled("on");
			// The device id fills both path segments of the output address, and [port] is written
			// as literal text.
			ingestUnitEntity.setOutputAddress("rtmp://127.0.0.1:[port]/"+temp.getDeviceId()+"/"+temp.getDeviceId());
			
			sb.insert(offset, "\n"+ingestUnitEntity.toString());
		}
					
		try {
			semaphore.acquire();
			writeToSrsConf(srsConfig, sb);
		}catch (Exception e) {
			logger.error("新增流地址写入配置文件失败："+e.getMessage());
			return new ResponseEntity<ErrorInfo>(new ErrorInfo(500, "Internal Server Error", "写入配置文件失败"), HttpStatus.INTERNAL_SERVER_ERROR);
		}finally {
			semaphore.release();
		}
		
		try {
			if(!isDebug)
				execShell(location.getReload(),location.getReload()+" srs");
		} catch (Exception e) {
			logger.error("重载srs服务器失败："+e.getMessage());
			return new ResponseEntity<ErrorInfo>(new ErrorInfo(500, "Internal Server Error", "重载srs服务器失败!"), HttpStatus.INTERNAL_SERVER_ERROR);
		}
		logger.info("***************** call streamAddressesPost method success *****************");
		return new ResponseEntity<ErrorInfo>(new ErrorInfo(HttpStatus.OK.value(), HttpStatus.OK.getReasonPhrase(), "新增流地址成功"), HttpStatus.OK);
    }
    
    /**
     * 写配置信息到配置文件
     * @param srsConfig
     * @param sb
     */
	private void writeToSrsConf(File srsConfig,StringBuffer sb) throws Exception {
		// FileOutputStream truncates the file, and the whole buffer is written in the platform
		// default charset; any exception is rethrown so callers answer 500, and the writer is
		// closed in finally.
		PrintWriter pw = null;
		try {
			pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(srsConfig)));
			pw.print(sb.toString());
			pw.flush();
		} catch (Exception e) {
			throw e;
		}finally {
			if(pw != null)
				pw.close();
		}
	}
    
    
    /**
     * 清除配置中已存在的新增流地址
     * @param streamInfos
     * @param sb
     */
	private void clearRepeatAddress(List<StreamInfo> streamInfos,StringBuffer sb) {
		// Removal goes through the iterator, which avoids the ConcurrentModificationException that
		// removing inside a for-each loop would raise; the caller's list shrinks.
		ListIterator<StreamInfo> infoListIterator = streamInfos.listIterator();
		while (infoListIterator.hasNext()) {
			StreamInfo temp = infoListIterator.next();
			if(sb.toString().contains("ingest  "+temp.getDeviceId()+"{")) {
				 infoListIterator.remove();
			}
		}		
	}
    
    
    /**
     * 读取ingest.conf信息
     * @param srsConfig
     * @param sb
     * @throws IOException
     */
	private void readSrsConf(File srsConfig, StringBuffer sb) throws IOException {
		BufferedReader br = null;
		try {
			// Uses the platform default charset; each line is re-terminated with "\n", so CRLF
			// input is normalized and a non-empty buffer always ends with a newline, which the
			// delete path relies on.
			br = new BufferedReader(new FileReader(srsConfig));
			String line = null;
			while((line = br.readLine())!=null) {
				sb.append(line).append("\n");
				
			}
		} catch (IOException e) {
			throw e;
		}finally {
			if(br != null) {
				try {
					br.close();
				} catch (IOException e) {
					logger.error("文件流关闭异常："+e.getMessage());
					throw e;
				}
			}
		}
		
	}
    
    
    /**
     * 校验新增流地址参数
     * @param streamInfos
     * @return
     */
    private ErrorInfo validateAddressesParams(List<StreamInfo> streamInfos) {
		// An empty list gives 400; otherwise the first entry with a missing or empty field, or a
		// forbidden character, decides the error, and an ErrorInfo with code 200 tells callers
		// that everything passed.
		if(streamInfos != null && streamInfos.size()==0) {
			logger.error("call streamAddressesPost method error : 参数不可为空");
			return new ErrorInfo(HttpStatus.BAD_REQUEST.value(), HttpStatus.BAD_REQUEST.getReasonPhrase(), "参数不可为空!");
		}
		
		for (StreamInfo streamInfo : streamInfos) {
			if(streamInfo.getDeviceId() == null || streamInfo.getIngestStream() == null || streamInfo.getIngestStream().isEmpty() || streamInfo.getDeviceId().isEmpty())
				return new ErrorInfo(HttpStatus.BAD_REQUEST.value(), HttpStatus.BAD_REQUEST.getReasonPhrase(), "参数信息不完整!");
			if(!isConfigValue(streamInfo.getDeviceId()) || !isConfigValue(streamInfo.getIngestStream()))
				return new ErrorInfo(HttpStatus.BAD_REQUEST.value(), HttpStatus.BAD_REQUEST.getReasonPhrase(), "参数信息包含非法字符!");
		}
		return new ErrorInfo(HttpStatus.OK.value(), HttpStatus.OK.getReasonPhrase(), "");
    }

    /**
     * 判断参数值是否可作为配置文件中的单个取值(不含换行、控制字符及配置语法符号)
     * @param value
     * @return
     */
    private boolean isConfigValue(String value) {
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Rejects control characters below 0x20 such as newline, tab and carriage return, plus
			// DEL, ';' and both braces; a brace inside a value would throw off the counting in
			// getRightBracketsIndex. Example: "cam1}" fails at index 4.
			if(c < 0x20 || c == 0x7f || c == ';' || c == '{' || c == '}')
				return false;
		}
		return true;
    }
    
    
    public synchronized ResponseEntity<ErrorInfo> streamAddressesPut(@ApiParam(value = "流地址信息" ,required=true )  @Valid @RequestBody List<StreamInfo> streamInfos
) {
    	logger.info("***************** call streamAddressesPut method begin *****************");
    	logger.info("Input Parameters: "+ JSONArray.fromObject(streamInfos).toString());
    	ErrorInfo errorInfo = validateAddressesParams(streamInfos);
		if(errorInfo.getErrorCode() != 200) {
			logger.error("call streamAddressesPut method error : "+errorInfo.getTag());
			return new ResponseEntity<ErrorInfo>(errorInfo, HttpStatus.BAD_REQUEST);
		}
		
    	StringBuffer sb = null;
    	File srsConfig = null;
    	if(isDebug) {
    		 ClassPathResource resource = new ClassPathResource("ingest.conf");  
	    	try {
	    		srsConfig = resource.getFile();
			} catch (IOException e) {
				logger.error("读取文件失败: "+e.getMessage());
				return new ResponseEntity<ErrorInfo>(new ErrorInfo(500, "Internal Server Error", "读取文件失败!"), HttpStatus.INTERNAL_SERVER_ERROR);
			}
    	}else {
    		srsConfig = new File(location.getIngest());
    	}
		 
		try {
			sb = new StringBuffer();
			readSrsConf(srsConfig,sb); //读取配置文件
		} catch (IOException e) {
			logger.error("读取配置文件时出错："+e.getMessage());
			return new ResponseEntity<ErrorInfo>(new ErrorInfo(400, "Bad Request", "读取配置文件时出错!"), HttpStatus.BAD_REQUEST);
		}
    	
		// Ids with no existing block are only logged and skipped, so this handler never creates
		// entries, and the response is still 200.
		for (StreamInfo temp : streamInfos) {
			if(!sb.toString().contains("ingest  "+temp.getDeviceId()+"{")) {
				logger.info("原配置信息不存在：deviceId = "+temp.getDeviceId());
			}else {
				int startIndex = sb.indexOf("ingest  "+temp.getDeviceId()+"{");
				String subString = sb.substring(startIndex);
				int endIndex = getRightBracketsIndex(subString, startIndex);
				if(endIndex == -1) {
					return new ResponseEntity<ErrorInfo>(new ErrorInfo(500, "Internal Server Error", "配置文件语法错误!"), HttpStatus.INTERNAL_SERVER_ERROR);
				}
				// Whitespace is removed starting right after the closing brace, then the old block
				// is cut; both steps work from the end backward so startIndex stays valid.
				int blankEnd=endIndex+1;
				while(blankEnd < sb.length() && Character.isWhitespace(sb.charAt(blankEnd))) blankEnd++; //跳过块后的空白
				sb.replace(endIndex+1, blankEnd, "");
				sb.delete(startIndex, endIndex+1);
				
				// Recomputed after each deletion because removing a block that sits before the
				// marker shifts the marker left; the rewritten block then goes right after the
				// marker rather than back where it was.
				int offset = sb.indexOf("__defaultVhost__")+18; //记录插入点
				IngestUnitEntity ingestUnitEntity = new IngestUnitEntity();
				ingestUnitEntity.setIngestId(temp.getDeviceId());
				ingestUnitEntity.setInputAddress(temp.getIngestStream());
				ingestUnitEntity.setIsEnabled("on");
				ingestUnitEntity.setOutputAddress("rtmp://127.0.0.1:[port]/"+temp.getDeviceId()+"/"+temp.getDeviceId());
		    					
				sb.insert(offset, "\n"+ingestUnitEntity.toString());
			}
		}
		
			
		try {
			semaphore.acquire();
			writeToSrsConf(srsConfig, sb);
		} catch (Exception e) {
			logger.error("新增流地址写入配置文件失败："+e.getMessage());
			return new ResponseEntity<ErrorInfo>(new ErrorInfo(500, "Internal Server Error", "写入配置文件失败"), HttpStatus.INTERNAL_SERVER_ERROR);
		}finally {
			semaphore.release();
		}
	
		
		try {
			if(!isDebug)
				execShell(location.getReload(),location.getReload()+" srs");
		} catch (Exception e) {
			logger.error("重载srs服务器失败："+e.getMessage());
			return new ResponseEntity<ErrorInfo>(new ErrorInfo(500, "Internal Server Error", "重载srs服务器失败!"), HttpStatus.INTERNAL_SERVER_ERROR);
		}
		
		logger.info("***************** call streamAddressesPut method success *****************");
		return new ResponseEntity<ErrorInfo>(new ErrorInfo(HttpStatus.OK.value(), HttpStatus.OK.getReasonPhrase(), "修改流地址成功!"), HttpStatus.OK);
    }
    
    /**
     * 获得匹配的右花括号位置
     * @param text
     * @param startIndex
     * @return
     */
    private int getRightBracketsIndex(String text,int startIndex) {
    	// Only '{' and '}' are tracked, and the first '}' that empties the stack closes the
    	// header's block. Example: in "ingest  7{a{}}" the braces sit at 9, 11, 12 and 13, the
    	// stack empties at 13, and 13+startIndex is returned; -1 means the braces never balanced.
    	Map<Character, Character> brackets = new HashMap<Character, Character>();
        brackets.put('{', '}');
        Stack<Character> stack = new Stack<Character>();
        
        for (int i=0; i< text.length(); i++) {
            char c = text.charAt(i);
            if (brackets.containsKey(c)) {
                stack.push(c);
            } else if (brackets.containsValue(c)) {
                stack.pop();
                if (stack.isEmpty()) {
                	return i+startIndex;
                }
            }  
        }
        return -1;
    }
    
    /**
     * Makes the script executable with chmod 755 and waits for that, then runs cmd, which
     * Runtime.exec splits on whitespace into the script path and its arguments.
     */
    public void execShell(String shellPath,String cmd) throws Exception {
        try {  
        	ProcessBuilder builder = new ProcessBuilder( "/bin/chmod", "755", shellPath );  
            Process process = builder.start();  
            process.waitFor();  
            Process ps = Runtime.getRuntime().exec(cmd);
            // Standard output is read after the process has exited and is put into the exception
            // message when the exit code is non-zero, so the caller's log shows what the script
            // printed.
            ps.waitFor();
            BufferedReader br = new BufferedReader(new InputStreamReader(ps.getInputStream()));
            StringBuffer sb = new StringBuffer();
            String line;
            while((line = br.readLine()) != null) {
                sb.append(line).append("\n");
            }
            String result = sb.toString();
            if(ps.exitValue() != 0)
                throw new Exception("重载脚本退出码 "+ps.exitValue()+": "+result);
        }catch(IOException e) {
        	throw e;
        }
    }
   
}
