/*
 * Serves two needs: browsing folders on the local disk, and keeping one ProjectInfo record per
 * machine. getRootPath lists drive roots or subfolders as path/name maps. post() and get() key the
 * record by the MAC address from NetUtil. getLocalMac is a separate formatter, and post() and
 * get() do not call it.
 */
package com.bellerex.ct.projectinfo.service;

import com.bellerex.core.logger.LoggerBox;
import com.bellerex.ct.projectinfo.domain.ProjectInfo;
import com.bellerex.mybatis.ty.service.BaseService;
import com.bellerex.util.lang.StringUtil;
import com.bellerex.util.utils.NetUtil;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.HashedMap;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 获取本地磁盘文件夹
 *
 */
@Service
public class ProjectInfoService extends BaseService{

    /**
     * 获取某路径下的文件夹
     */
    public List<Map<String,Object>> getRootPath(String path){
    	 List<Map<String,Object>> list=new ArrayList<>();
    	// With no path, the filesystem roots are returned; on Windows a root "C:\" gives path
    	// "C:/" and name "C:".
    	if(StringUtil.isEmpty(path)){
    		 File[] paths;  
    	       paths = File.listRoots();
    	       for(File f:paths){  
    	    	   Map<String,Object> map=new HashedMap();
    	    	   map.put("path",(f.toString().replace("\\", "/")));
    	    	   map.put("name", f.toString().replace("\\", ""));
    	    	  list.add(map);
    	       }
    	       return list;
    	}else{
    		// listFiles returns null when the path is not a readable folder, and then the list
    		// stays empty.
    		File[] listFiles = new File(path).listFiles();
    		if(listFiles!=null&&listFiles.length>0){
    			for (int i = 0; i < listFiles.length; i++) {
    				if(listFiles[i].isFile()){
    					
    				}
        			// Only folders are added; plain files are skipped.
        			if (listFiles[i].isDirectory()) {
        				Map<String,Object> map=new HashedMap();
    	    	    	   map.put("path",(listFiles[i].toString().replace("\\", "/")));
    	    	    	   map.put("name", (listFiles[i].getName()));
    	    	    	  list.add(map);
        			}
        		}
    		}
    		return list;
    	}
    }
	@Transactional
	public ProjectInfo post(ProjectInfo info) {
		// The ip field holds the MAC address, which is the same key get() uses, so a machine's
		// record is updated rather than duplicated.
		info.setIp(NetUtil.getLocalMac());
		ProjectInfo stored = get();
		if(stored!=null){
			baseDao.update(info);
		}else{
			baseDao.insert(info);
		}
		return info;
	}

	@Transactional(readOnly = true)
	public ProjectInfo get() {
		String mac = NetUtil.getLocalMac();
		// Returns whatever baseDao.get finds for this machine's MAC as the key.
		return baseDao.get(ProjectInfo.class, mac);
	}
    
    /**
	 * 获取mac地址
	 * 
	 */
	public String getLocalMac() {

		StringBuffer sb = new StringBuffer("");
		try {
			InetAddress ia = InetAddress.getLocalHost();

			// If getByInetAddress finds no interface, this throws; the catch then logs it and
			// returns the text built so far, which may be empty.
			byte[] mac = NetworkInterface.getByInetAddress(ia)
					.getHardwareAddress();

			for (int i = 0; i < mac.length; i++) {
				if (i != 0) {
					sb.append("-");
				}

				// mac[i] & 0xFF 是为了把byte转化为正整数
				String s = Integer.toHexString(mac[i] & 0xFF);
				// 0 + s joins a character to a string, so a byte 0x0A becomes "a", is padded to
				// "0a", and comes out as "0A" after upper-casing.
				sb.append(s.length() == 1 ? 0 + s : s);
			}

		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("获取mac地址出错", e);
		}
		return sb.toString().toUpperCase();
	}

}
