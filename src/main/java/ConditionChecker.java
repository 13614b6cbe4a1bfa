/**
 * Decides whether every condition row in a table holds against the owning GameScreen3. Rows are
 * tested in order and the first failing row returns false; an empty table returns true. Element 0
 * of each row is the condition type and any later elements are arguments. Types 0 to 6, 15 and 17
 * read boolean fields of the owner. Types 11 and 14 pass argument row[1] to isCode or
 * isCodeAtLeast, and type 18 passes row[1] to isItemMarked. Types 7 to 10, 12, 13, 16 and 25 to 30
 * pass the type number itself to isItemMarked, so row {9} checks isItemMarked(9). Types 19 to 24
 * and any unlisted type break out of the switch only, so they count as satisfied.
 */
public final class ConditionChecker {

    private GameScreen3 owner;

    private short[][] conditions;

    public final boolean checkConditions() {
        for (int i = 0; i < conditions.length; i++) {
            switch (conditions[i][0]) {
                case 0:
                    if (!this.owner.cleared) return false;
                    else continue;
                case 1:
                    if (!this.owner.menuOpen) return false;
                    else continue;
                case 2:
                    if (!this.owner.bonusUnlocked) return false;
                    else continue;
                case 3:
                    if (!this.owner.flagA) return false;
                    else continue;
                case 4:
                    if (!this.owner.flagB) return false;
                    else continue;
                case 5:
                    if (!this.owner.flagC) return false;
                    else continue;
                case 6:
                    if (!this.owner.flagD) return false;
                    else continue;
                case 7:
                    if (!this.owner.isItemMarked(conditions[i][0])) return false;
                    else continue;
                case 8:
                    if (!this.owner.isItemMarked(conditions[i][0])) return false;
                    else continue;
                case 9:
                    if (!this.owner.isItemMarked(conditions[i][0])) return false;
                    else continue;
                case 10:
                    if (!this.owner.isItemMarked(conditions[i][0])) return false;
                    else continue;
                case 11:
                    if (!this.owner.isCode(conditions[i][1])) return false;
                    else continue;
                case 12:
                    if (!this.owner.isItemMarked(conditions[i][0])) return false;
                    else continue;
                case 13:
                    if (!this.owner.isItemMarked(conditions[i][0])) return false;
                    else continue;
                case 14:
                    if (!this.owner.isCodeAtLeast(conditions[i][1])) return false;
                    else continue;
                case 15:
                    if (!this.owner.flagE) return false;
                    else continue;
                case 16:
                    if (!this.owner.isItemMarked(conditions[i][0])) return false;
                    else continue;
                case 17:
                    if (!this.owner.flagG) return false;
                    else continue;
                case 18:
                    if (!this.owner.isItemMarked(conditions[i][1])) return false;
                    else continue;
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                default:
                    break;
                case 25:
                    if (!this.owner.isItemMarked(conditions[i][0])) return false;
                    else continue;
                case 26:
                    if (!this.owner.isItemMarked(conditions[i][0])) return false;
                    else continue;
                case 27:
                    if (!this.owner.isItemMarked(conditions[i][0])) return false;
                    else continue;
                case 28:
                    if (!this.owner.isItemMarked(conditions[i][0])) return false;
                    else continue;
                case 29:
                    if (!this.owner.isItemMarked(conditions[i][0])) return false;
                    else continue;
                case 30:
                    if (!this.owner.isItemMarked(conditions[i][0])) return false;
                    else continue;
            }
        }
        return true;
    }

    public ConditionChecker(GameScreen3 gameScreen, short[][] table) {
        this.owner = gameScreen;
        this.conditions = table;
    }
}
