// Stand-in for Huawei HMS (com.huawei.hmf.tasks), not served by any public registry.
package com.huawei.hmf.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
