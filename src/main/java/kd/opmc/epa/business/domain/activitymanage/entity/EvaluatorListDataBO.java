/*
 * One row of the evaluator list: the same row as the formulation handler list, plus the turnover
 * order of the evaluating role.
 */
package kd.opmc.epa.business.domain.activitymanage.entity;

public class EvaluatorListDataBO extends FormulatorRoleListDataBO {

    /**
     * 角色流转顺序
     */
    private int turnoversort;

    public int getTurnoversort() {
        return turnoversort;
    }

    public void setTurnoversort(int turnoversort) {
        this.turnoversort = turnoversort;
    }
}
