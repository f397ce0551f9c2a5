// Stand-in for the host platform's validator base: the bills, the option and the errors per bill.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    private OperateOption option;
    private Map<Integer, List<String>> errors;
    private Integer seq;

    public void initialize(ExtendedDataEntity[] dataEntities, OperateOption option, Map<Integer, List<String>> errors) {
        this.dataEntities = dataEntities;
        this.option = option;
        this.errors = errors;
    }

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public OperateOption getOption() {
        return option;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.computeIfAbsent(dataEntity.getDataEntityIndex(), index -> new ArrayList<>()).add(message);
    }

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }
}
