package syrorio.doip.sdk.irp;

// IRP代理对外暴露resolve、apply等功能，对内与handle的存储交互，实现handle的各种操作
public interface IRPProxy {

    // 解析方法
    HandleRecord resolve(String handle);

    // 申请方法
    boolean apply(String handle, HandleRecord handleRecord);

    // 添加Handle Record方法
    boolean addHandleRecord(String handle, HandleRecord handleRecord);

}
