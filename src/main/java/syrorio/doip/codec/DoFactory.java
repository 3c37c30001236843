/*
 * Static helpers that build small DigitalObjects: a Json-typed greeting under a given handle, a
 * Temp-typed wrapper holding a string under "content", and a Json-typed search request carrying
 * query, pageNum and pageSize.
 */
package syrorio.doip.codec;

import syrorio.doip.codec.bean.DigitalObject;
import syrorio.doip.codec.bean.DoType;

public class DoFactory {
    public static DigitalObject CreateHelloWorldDO(String handle){
        DigitalObject dObj=new DigitalObject(handle, DoType.Json);
        dObj.addAttribute("content","Hello World");
        return dObj;
    }
    public static DigitalObject CreateTempStrDO(String content){
        // Both the temp wrapper and the search request use the fixed handle "tempID".
        DigitalObject tempDO=new DigitalObject("tempID",DoType.Temp);
        tempDO.addAttribute("content",content);
        return tempDO;
    }
    public static DigitalObject CreateSearchReqDO(String query, int pageNum, int pageSize){
        DigitalObject dObj=new DigitalObject("tempID",DoType.Json);
        dObj.addAttribute("query",query);
        dObj.addAttribute("pageNum",pageNum);
        dObj.addAttribute("pageSize",pageSize);
        return dObj;
    }
}
