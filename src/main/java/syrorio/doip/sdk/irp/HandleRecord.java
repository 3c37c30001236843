/*
 * Holds a handle and an ordered list of HandleValue entries and converts to and from JSON with
 * Gson; IRPProxyMock stores records in this JSON form.
 */
package syrorio.doip.sdk.irp;

import com.google.gson.Gson;

import java.util.LinkedList;
import java.util.List;

// Handle Record对象
public class HandleRecord {
    public String handle;
    public List<HandleValue> handleValues;

    public HandleRecord(String handle) {
        this.handle = handle;
        handleValues = new LinkedList<>();
    }

    // 添加handle value到handle record中
    public void addHandleValue(HandleValue handleValue) {
        handleValues.add(handleValue);
    }

    // 把另一个handle record的所有handle value添加到此handle record中
    public void addHandleRecord(HandleRecord handleRecord) {
        for (HandleValue handleValue : handleRecord.handleValues) {
            handleValues.add(handleValue);
        }
    }

    // handle record转成字符串格式
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    // 字符串格式转成handle record
    public static HandleRecord fromString(String handleRecord) {
        return new Gson().fromJson(handleRecord, HandleRecord.class);
    }
}
