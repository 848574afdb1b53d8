/*
 * Runs the enemy side of a turn-based grid battle and settles combat between two int tables, units
 * and enemies, whose rows keep attack, hit points, hit, defense, move, class, grid position, an
 * action flag and maximum hit points in fixed slots. advanceTurn picks one action for the current
 * enemy by its class. It calls queueAttack, queueCounterAttack or applyAreaDamage to change hit
 * points, or findPath to plan a move, and falls back to restoreHealth as a rest. Every hit appends
 * a side code and index to enemyPositions, with eventCount as the next free row. An acting unit
 * gets flag -1, while nextState, actionId, the camera fields and the effect counters record what
 * happened for the rest of the class.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Members used here but declared elsewhere in this class:
//   GameCanvas(GameMIDlet midlet, GameMIDlet owner)
//   protected int[][] rangeCells(int row, int col, int range)
//   protected boolean isPassable(int row, int col)
//   protected int getCellValue(int row, int col, int flags)
//   protected int[][] findPath(int fromRow, int fromCol, int toRow, int toCol, int maxSteps)
public class GameMIDlet extends MIDlet {
	boolean active = true;

	private Display display;

	private GameCanvas canvas = new GameCanvas(this, this);

	/**
	 * Static, so the static nested GameCanvas can reach it without an instance; advanceTurn copies
	 * currentTime into it after every step.
	 */
	public static long lastTick = 0L;

	public static long currentTime = 0L;

	/**
	 * Gameplay canvas.
	 */
	public static class GameCanvas extends FullCanvas implements Runnable {

		// Side codes: 0x100 refers to the enemies array, 0x300 to the units array.
		protected void restoreHealth(int unitIdx, int side) {
			switch (side) {
			case 0x100:
				// Resting heals by the unit's attack value in slot 0, then caps at slot 14; e.g.
				// hp 40, attack 12 and maximum 45 give 52, capped to 45.
				enemies[unitIdx][1] = enemies[unitIdx][1] + enemies[unitIdx][0];
				if (enemies[unitIdx][1] > enemies[unitIdx][14]) {
					enemies[unitIdx][1] = enemies[unitIdx][14];
				}
				// The rest uses up the unit's action for the turn, so its flag is set to -1.
				enemies[unitIdx][12] = -1;
				break;
			case 0x300:
				units[unitIdx][1] = units[unitIdx][1] + units[unitIdx][0];
				if (units[unitIdx][1] > units[unitIdx][14]) {
					units[unitIdx][1] = units[unitIdx][14];
				}
				units[unitIdx][12] = -1;
				break;
			default:
				break;
			}
		}

		/**
		 * The side code recorded is that of the target, the opposite of attackerSide, because the
		 * event row names the unit that was hit.
		 */
		protected void queueAttack(int attackerIdx, int targetIdx, int attackerSide) {
			switch (attackerSide) {
			case 0x100: {
				enemyPositions[eventCount][0] = 0x300;
				// Attack plus the hit-minus-defense gap as a percentage of attack, using integer
				// division; e.g. attack 20, hit 90 and defense 40 give 20 + 50*20/100 = 30. Hit
				// points are not floored at zero here.
				int damage = enemies[attackerIdx][0] + (enemies[attackerIdx][2] - units[targetIdx][3]) * enemies[attackerIdx][0] / 100;
				units[targetIdx][1] = units[targetIdx][1] - damage;
				break;
			}
			case 0x300: {
				enemyPositions[eventCount][0] = 0x100;
				int damage = units[attackerIdx][0] + (units[attackerIdx][2] - enemies[targetIdx][3]) * units[attackerIdx][0] / 100;
				enemies[targetIdx][1] = enemies[targetIdx][1] - damage;
				break;
			}
			default:
				break;
			}
			// eventCount is the next free row, so the caller must keep it below the length of
			// enemyPositions.
			enemyPositions[eventCount][1] = targetIdx;
			eventCount++;
		}

		protected void queueCounterAttack(int attackerIdx, int targetIdx, int attackerSide) {
			switch (attackerSide) {
			case 0x100: {
				enemyPositions[eventCount][0] = 0x300;
				// Target defense plays no part here: damage is attack plus half of hit above 100,
				// truncated toward zero; e.g. attack 15 and hit 110 give 20, and hit 95 gives 15 +
				// (-5/2) = 13.
				int damage = enemies[attackerIdx][0] + (enemies[attackerIdx][2] - 100) / 2;
				units[targetIdx][1] = units[targetIdx][1] - damage;
				break;
			}
			case 0x300: {
				enemyPositions[eventCount][0] = 0x100;
				int damage = units[attackerIdx][0] + (units[attackerIdx][2] - 100) / 2;
				enemies[targetIdx][1] = enemies[targetIdx][1] - damage;
				break;
			}
			default:
				break;
			}
			enemyPositions[eventCount][1] = targetIdx;
			eventCount++;
		}

		/**
		 * Strikes every unit on the cells within radius moveTable[skillId][1] of the target, the
		 * target included, and records one event row per unit hit. The damage scales attack by
		 * moveTable[skillId][2]: the hundreds act as a whole multiplier and the remainder is
		 * multiplied and then divided by 10; e.g. attack 30 and value 112 give 30*1 + 30*12/10 =
		 * 66.
		 */
		protected void applyAreaDamage(int attackerIdx, int targetIdx, int attackerSide, int targetSide, int skillId) {
			actionId = skillId;
			if (attackerSide == 0x300) {
				if (targetSide == 0x300) {
					int damage = units[attackerIdx][0] * (moveTable[skillId][2] / 100)
							+ units[attackerIdx][0] * (moveTable[skillId][2] % 100) / 10;
					// Rows from rangeCells are matched through slots [1] and [2] against unit
					// slots 10 and 11, so only units standing on a returned cell are affected.
					int[][] area = rangeCells(units[targetIdx][10], units[targetIdx][11], moveTable[skillId][1]);
					for (int i = 0; i < area.length; i++) {
						for (int eX = 0; eX < unitCount; eX++) {
							if (units[eX][10] == area[i][1] && units[eX][11] == area[i][2]) {
								enemyPositions[eventCount][0] = 0x300;
								enemyPositions[eventCount][1] = eX;
								eventCount++;
								units[eX][1] = units[eX][1] - damage;
								enemyIndex = 0;
								// On same-side use the cap only matters when hp rises, which
								// happens when damage is negative, and it keeps the result at or
								// below slot 14.
								if (units[eX][1] > units[eX][14]) {
									units[eX][1] = units[eX][14];
								}
							}
						}
					}
				} else {
					int damage = units[attackerIdx][0] * (moveTable[skillId][2] / 100)
							+ units[attackerIdx][0] * (moveTable[skillId][2] % 100) / 10;
					int[][] area = rangeCells(enemies[targetIdx][10], enemies[targetIdx][11], moveTable[skillId][1]);
					for (int i = 0; i < area.length; i++) {
						for (int eX = 0; eX < enemyCount; eX++) {
							if (enemies[eX][10] == area[i][1] && enemies[eX][11] == area[i][2]) {
								enemyPositions[eventCount][0] = 0x100;
								enemyPositions[eventCount][1] = eX;
								eventCount++;
								enemies[eX][1] = enemies[eX][1] - damage;
							}
						}
					}
				}
			}
			if (attackerSide == 0x100) {
				if (targetSide == 0x100) {
					int damage = enemies[attackerIdx][0] * (moveTable[skillId][2] / 100)
							+ enemies[attackerIdx][0] * (moveTable[skillId][2] % 100) / 10;
					int[][] area = rangeCells(enemies[targetIdx][10], enemies[targetIdx][11], moveTable[skillId][1]);
					for (int i = 0; i < area.length; i++) {
						for (int eX = 0; eX < enemyCount; eX++) {
							if (enemies[eX][10] == area[i][1] && enemies[eX][11] == area[i][2]) {
								enemies[eX][1] = enemies[eX][1] - damage;
								enemyPositions[eventCount][0] = 0x100;
								enemyPositions[eventCount][1] = eX;
								eventCount++;
								selectedUnit = 0;
								if (enemies[eX][1] > enemies[eX][14]) {
									enemies[eX][1] = enemies[eX][14];
								}
							}
						}
					}
					return;
				}
				// Any targetSide other than 0x100 falls through to here and hits player units.
				int damage = enemies[attackerIdx][0] * (moveTable[skillId][2] / 100)
						+ enemies[attackerIdx][0] * (moveTable[skillId][2] % 100) / 10;
				int[][] area = rangeCells(units[targetIdx][10], units[targetIdx][11], moveTable[skillId][1]);
				for (int i = 0; i < area.length; i++) {
					for (int eX = 0; eX < unitCount; eX++) {
						if (units[eX][10] == area[i][1] && units[eX][11] == area[i][2]) {
							units[eX][1] = units[eX][1] - damage;
							enemyPositions[eventCount][0] = 0x300;
							enemyPositions[eventCount][1] = eX;
							eventCount++;
						}
					}
				}
				return;
			}
		}

		/**
		 * sourceSide is used as an index into units and canvasRef as an index into enemies. utilId
		 * 0xd marks one enemy as acted, 0xe marks every enemy within radius moveTable[0xe][1] of
		 * the unit, and the unit itself is marked in every case.
		 */
		protected void markActed(int sourceSide, int canvasRef, int utilId) {
			switch (utilId) {
			case 0xd:
				enemies[canvasRef][12] = -1;
				break;
			case 0xe: {
				int[][] area = rangeCells(units[sourceSide][10], units[sourceSide][11], moveTable[utilId][1]);
				for (int i = 0; i < area.length; i++) {
					for (int eX = 0; eX < enemyCount; eX++) {
						if (enemies[eX][10] == area[i][1] && enemies[eX][11] == area[i][2]) {
							enemies[eX][12] = -1;
						}
					}
				}
				break;
			}
			default:
				break;
			}
			units[sourceSide][12] = -1;
		}

		/**
		 * damage works as a selector: 0x10 adds a flat 10 and 0x11 a flat 20 to the queueAttack
		 * formula; e.g. attack 20, hit 90, defense 40 and 0x11 give 30 + 20 = 50. Any other value
		 * changes no hit points but still queues an event.
		 */
		protected void queueBonusAttack(int attackerIdx, int targetIdx, int attackSide, int damage) {
			switch (attackSide) {
			case 0x100:
				if (damage == 0x10) {
					int total = enemies[attackerIdx][0]
							+ (enemies[attackerIdx][2] - units[targetIdx][3]) * enemies[attackerIdx][0] / 100
							+ 10;
					units[targetIdx][1] = units[targetIdx][1] - total;
				}
				if (damage == 0x11) {
					int total = enemies[attackerIdx][0]
							+ (enemies[attackerIdx][2] - units[targetIdx][3]) * enemies[attackerIdx][0] / 100
							+ 20;
					units[targetIdx][1] = units[targetIdx][1] - total;
				}
				enemyPositions[eventCount][0] = 0x300;
				break;
			case 0x300:
				if (damage == 0x10) {
					int total = units[attackerIdx][0]
							+ (units[attackerIdx][2] - enemies[targetIdx][3]) * units[attackerIdx][0] / 100
							+ 10;
					enemies[targetIdx][1] = enemies[targetIdx][1] - total;
				}
				if (damage == 0x11) {
					int total = units[attackerIdx][0]
							+ (units[attackerIdx][2] - enemies[targetIdx][3]) * units[attackerIdx][0] / 100
							+ 20;
					enemies[targetIdx][1] = enemies[targetIdx][1] - total;
				}
				enemyPositions[eventCount][0] = 0x100;
				break;
			default:
				break;
			}
			enemyPositions[eventCount][1] = targetIdx;
			eventCount++;
		}

		// Runs one step of the enemy turn: attack, heal or move the current enemy, else let it rest.
		protected void advanceTurn() {
			// Only one already-acted enemy is skipped per call, and enemyIndex gets no bound
			// check, so the caller must keep it below enemyCount.
			if (enemies[enemyIndex][12] == -1) {
				enemyIndex++;
			}

			cameraCol = enemies[enemyIndex][10];
			cameraRow = enemies[enemyIndex][11];

			int attacked = 0;
			// Class id in slot 9 picks the behaviour: 0–8 act in melee, 9–12 attack at range with
			// skill classTable[class][1], and 13–16 heal with classTable[class][2] before
			// attacking. Any other id changes neither the flag nor nextState.
			switch (enemies[enemyIndex][9]) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8: {
				// Scans the cells at radius 1 around the enemy and attacks a player unit standing
				// on one of them, skipping units whose flag is 0.
				int[][] adjParams = rangeCells(enemies[enemyIndex][10], enemies[enemyIndex][11], 1);
				for (int kVar2 = 0; kVar2 < adjParams.length; kVar2++) {
					for (int kVar3 = 0; kVar3 < unitCount; kVar3++) {
						if (adjParams[kVar2][1] == units[kVar3][10] && adjParams[kVar2][2] == units[kVar3][11]
								&& units[kVar3][12] != 0) {
							queueAttack(enemyIndex, kVar3, 0x100);
							cameraCol = units[kVar3][10];
							cameraRow = units[kVar3][11];
							selectedUnit = kVar3;
							actionId = 0x16;
							effectTimer = 0;
							effectPhase = 0;
							enemies[enemyIndex][12] = -1;
							// nextState is 0x2400 after an attack, 0x2500 after a planned move and
							// 0x2100 after a rest, in every branch of this method.
							nextState = 0x2400;
							attacked = 1;
						}
					}
					if (attacked == 1) {
						break;
					}
				}
				// A flag of -1 here means the adjacent attack happened, so the move search is
				// skipped.
				if (enemies[enemyIndex][12] == -1) {
					break;
				}

				// Cleared so that a null movePath means no move was chosen this step.
				movePath = null;
				for (int mX = 0; mX < unitCount; mX++) {
					int kVar16 = Math.abs(enemies[enemyIndex][10] - units[mX][10])
							+ Math.abs(enemies[enemyIndex][11] - units[mX][11]);
					// Worth trying only if the move allowance reaches a neighbour of the unit;
					// e.g. an enemy at (2,2) and a unit at (5,3) are 4 apart, so move must be at
					// least 3.
					if (enemies[enemyIndex][5] >= kVar16 - 1 && units[mX][12] != 0) {
						// The four orthogonal neighbours of the unit are the cells the enemy can
						// attack from.
						int[][] adjCells = new int[4][2];
						adjCells[0][0] = units[mX][10] - 1;
						adjCells[0][1] = units[mX][11];
						adjCells[1][0] = units[mX][10];
						adjCells[1][1] = units[mX][11] - 1;
						adjCells[2][0] = units[mX][10] + 1;
						adjCells[2][1] = units[mX][11];
						adjCells[3][0] = units[mX][10];
						adjCells[3][1] = units[mX][11] + 1;

						for (int kVar2 = 0; kVar2 < 4; kVar2++) {
							// A neighbour must be within move by Manhattan distance, passable and
							// return 0 from getCellValue with 512. findPath gets a limit of
							// move+1, and the first non-null path is kept.
							if (Math.abs(adjCells[kVar2][0] - enemies[enemyIndex][10])
									+ Math.abs(adjCells[kVar2][1] - enemies[enemyIndex][11]) <= enemies[enemyIndex][5]
									&& isPassable(adjCells[kVar2][0], adjCells[kVar2][1])
									&& getCellValue(adjCells[kVar2][0], adjCells[kVar2][1], 512) == 0) {
								movePath = findPath(enemies[enemyIndex][10], enemies[enemyIndex][11],
										adjCells[kVar2][0], adjCells[kVar2][1], enemies[enemyIndex][5] + 1);
								if (movePath != null) {
									enemies[enemyIndex][12] = -1;
									nextState = 0x2500;
									break;
								}
							}
						}
						if (enemies[enemyIndex][12] == -1) {
							break;
						}
					}
				}

				// With no attack and no path the enemy rests, which also heals it.
				if (enemies[enemyIndex][12] != -1) {
					restoreHealth(enemyIndex, 0x100);
					cameraCol = enemies[enemyIndex][10];
					cameraRow = enemies[enemyIndex][11];
					enemies[enemyIndex][12] = -1;
					// enemyIndex moves on here only. After an attack or a move it stays put, and
					// the -1 flag makes the skip at the top of the next call pass over it.
					enemyIndex++;
					nextState = 0x2100;
				}
				break;
			}
			case 9:
			case 10:
			case 11:
			case 12: {
				int kVar6 = 0;
				while (kVar6 < unitCount) {
					// A unit is attacked only when it is within the range of the class's attack
					// skill and the enemy's flag is exactly 1.
					if (Math.abs(enemies[enemyIndex][10] - units[kVar6][10])
							+ Math.abs(enemies[enemyIndex][11] - units[kVar6][11])
							> moveTable[classTable[enemies[enemyIndex][9]][1]][0]
							|| enemies[enemyIndex][12] != 1) {
						kVar6++;
						continue;
					}
					queueCounterAttack(enemyIndex, kVar6, 0x100);
					cameraCol = units[kVar6][10];
					cameraRow = units[kVar6][11];
					selectedUnit = kVar6;
					actionId = classTable[enemies[enemyIndex][9]][1];
					effectTimer = 0;
					effectPhase = 0;
					enemies[enemyIndex][12] = -1;
					nextState = 0x2400;
					break;
				}

				if (enemies[enemyIndex][12] != -1) {
					// Looks for a cell to stand on that is within move of the enemy and within
					// attackRange of some unit; e.g. range 3 and move 4 let units up to 7 away be
					// considered.
					attackRange = moveTable[classTable[enemies[enemyIndex][9]][1]][0];
					for (int kVar2 = 0; kVar2 < unitCount; kVar2++) {
						distance = Math.abs(enemies[enemyIndex][10] - units[kVar2][10])
								+ Math.abs(enemies[enemyIndex][11] - units[kVar2][11]);
						if (distance <= attackRange + enemies[enemyIndex][5]) {
							int iY = Math.abs(enemies[enemyIndex][10] - units[kVar2][10]);
							int iX = Math.abs(enemies[enemyIndex][11] - units[kVar2][11]);
							// Candidate cells fill the rectangle around the enemy whose
							// half-widths are the enemy-to-unit offsets on each axis, edges
							// included.
							for (int kVar11 = enemies[enemyIndex][11] - iX; kVar11 <= enemies[enemyIndex][11] + iX; kVar11++) {
								for (int kVar3 = enemies[enemyIndex][10] - iY; kVar3 <= enemies[enemyIndex][10] + iY; kVar3++) {
									int kVar16 = getCellValue(kVar3, kVar11, 512);
									boolean kVar17 = isPassable(kVar3, kVar11);
									if (Math.abs(kVar3 - enemies[enemyIndex][10])
											+ Math.abs(kVar11 - enemies[enemyIndex][11]) <= enemies[enemyIndex][5]
											&& Math.abs(kVar3 - units[kVar2][10])
													+ Math.abs(kVar11 - units[kVar2][11]) <= attackRange
											&& isPassable(kVar3, kVar11)
											&& kVar16 == 0
											&& kVar17) {
										movePath = findPath(enemies[enemyIndex][10], enemies[enemyIndex][11],
												kVar3, kVar11, enemies[enemyIndex][5] + 1);
										if (movePath != null) {
											enemies[enemyIndex][12] = -1;
											nextState = 0x2500;
											break;
										}
									}
								}
								if (enemies[enemyIndex][12] == -1) {
									break;
								}
							}
						}
						if (enemies[enemyIndex][12] == -1) {
							break;
						}
					}
				}

				if (enemies[enemyIndex][12] != -1) {
					restoreHealth(enemyIndex, 0x100);
					cameraCol = enemies[enemyIndex][10];
					cameraRow = enemies[enemyIndex][11];
					enemies[enemyIndex][12] = -1;
					enemyIndex++;
					nextState = 0x2100;
				}
				break;
			}
			case 13:
			case 14:
			case 15:
			case 16:
				// Heal a wounded ally in range first.
				if (enemies[enemyIndex][12] != -1) {
					for (int kVar6 = 0; kVar6 < enemyCount; kVar6++) {
						distance = Math.abs(enemies[enemyIndex][10] - enemies[kVar6][10])
								+ Math.abs(enemies[enemyIndex][11] - enemies[kVar6][11]);
						attackRange = moveTable[classTable[enemies[enemyIndex][9]][1]][0];
						if (enemies[kVar6][1] * 2 < enemies[kVar6][14] && distance <= attackRange) {
							// The range check uses the attack skill from classTable[class][1],
							// while the effect uses classTable[class][2]. Its radius can reach
							// several allies at once.
							applyAreaDamage(enemyIndex, kVar6, 0x100, 0x100, classTable[enemies[enemyIndex][9]][2]);
							cameraCol = enemies[kVar6][10];
							cameraRow = enemies[kVar6][11];
							actionId = classTable[enemies[enemyIndex][9]][2];
							effectTimer = 0;
							effectPhase = 0;
							enemies[enemyIndex][12] = -1;
							nextState = 0x2400;
							break;
						}
					}
				}
				// Move toward a wounded ally.
				if (enemies[enemyIndex][12] != -1) {
					attackRange = moveTable[classTable[enemies[enemyIndex][9]][1]][0];
					for (int kVar2 = 0; kVar2 < enemyCount; kVar2++) {
						distance = Math.abs(enemies[enemyIndex][10] - enemies[kVar2][10])
								+ Math.abs(enemies[enemyIndex][11] - enemies[kVar2][11]);
						if (distance <= attackRange + enemies[enemyIndex][5]
								&& enemies[kVar2][1] * 2 < enemies[kVar2][14]) {
							int iY = Math.abs(enemies[enemyIndex][10] - enemies[kVar2][10]);
							int iX = Math.abs(enemies[enemyIndex][11] - enemies[kVar2][11]);
							for (int kVar11 = enemies[enemyIndex][11] - iX; kVar11 < enemies[enemyIndex][11] + iX; kVar11++) {
								for (int kVar3 = enemies[enemyIndex][10] - iY; kVar3 < enemies[enemyIndex][10] + iY; kVar3++) {
									int kVar16 = getCellValue(kVar3, kVar11, 512);
									if (Math.abs(kVar3 - enemies[enemyIndex][10])
											+ Math.abs(kVar11 - enemies[enemyIndex][11]) <= enemies[enemyIndex][5]
											&& Math.abs(kVar3 - enemies[kVar2][10])
													+ Math.abs(kVar11 - enemies[kVar2][11]) <= attackRange
											&& isPassable(kVar3, kVar11)
											&& kVar16 == 0) {
										movePath = findPath(enemies[enemyIndex][10], enemies[enemyIndex][11],
												kVar3, kVar11, enemies[enemyIndex][5] + 1);
										if (movePath != null) {
											enemies[enemyIndex][12] = -1;
											nextState = 0x2500;
											break;
										}
									}
								}
								if (enemies[enemyIndex][12] == -1) {
									break;
								}
							}
						}
						if (enemies[enemyIndex][12] == -1) {
							break;
						}
					}
				}
				// Attack a player unit in range.
				if (enemies[enemyIndex][12] != -1) {
					for (int kVar6 = 0; kVar6 < unitCount; kVar6++) {
						distance = Math.abs(enemies[enemyIndex][10] - units[kVar6][10])
								+ Math.abs(enemies[enemyIndex][11] - units[kVar6][11]);
						attackRange = moveTable[classTable[enemies[enemyIndex][9]][1]][0];
						// There is no break, but setting the flag to -1 after the first hit makes
						// the == 1 test fail for every later unit, so at most one attack happens.
						if (distance <= attackRange && units[kVar6][1] >= 0 && enemies[enemyIndex][12] == 1) {
							applyAreaDamage(enemyIndex, kVar6, 0x100, 0x300, classTable[enemies[enemyIndex][9]][1]);
							cameraCol = units[kVar6][10];
							cameraRow = units[kVar6][11];
							selectedUnit = kVar6;
							actionId = classTable[enemies[enemyIndex][9]][1];
							effectTimer = 0;
							effectPhase = 0;
							enemies[enemyIndex][12] = -1;
							nextState = 0x2400;
						}
					}
				}
				// Move toward a player unit.
				if (enemies[enemyIndex][12] != -1) {
					attackRange = moveTable[classTable[enemies[enemyIndex][9]][1]][0];
					for (int kVar2 = 0; kVar2 < unitCount; kVar2++) {
						distance = Math.abs(enemies[enemyIndex][10] - units[kVar2][10])
								+ Math.abs(enemies[enemyIndex][11] - units[kVar2][11]);
						if (distance <= attackRange + enemies[enemyIndex][5]) {
							int iY = Math.abs(enemies[enemyIndex][10] - units[kVar2][10]);
							int iX = Math.abs(enemies[enemyIndex][11] - units[kVar2][11]);
							for (int kVar11 = enemies[enemyIndex][11] - iX; kVar11 <= enemies[enemyIndex][11] + iX; kVar11++) {
								for (int kVar3 = enemies[enemyIndex][10] - iY; kVar3 <= enemies[enemyIndex][10] + iY; kVar3++) {
									int kVar16 = getCellValue(kVar3, kVar11, 512);
									if (Math.abs(kVar3 - enemies[enemyIndex][10])
											+ Math.abs(kVar11 - enemies[enemyIndex][11]) <= enemies[enemyIndex][5]
											&& Math.abs(kVar3 - units[kVar2][10])
													+ Math.abs(kVar11 - units[kVar2][11]) <= attackRange
											&& isPassable(kVar3, kVar11)
											&& kVar16 == 0) {
										movePath = findPath(enemies[enemyIndex][10], enemies[enemyIndex][11],
												kVar3, kVar11, enemies[enemyIndex][5] + 1);
										if (movePath != null) {
											enemies[enemyIndex][12] = -1;
											nextState = 0x2500;
											break;
										}
									}
								}
								if (enemies[enemyIndex][12] == -1) {
									break;
								}
							}
						}
						if (enemies[enemyIndex][12] == -1) {
							break;
						}
					}
				}
				if (enemies[enemyIndex][12] != -1) {
					restoreHealth(enemyIndex, 0x100);
					cameraCol = enemies[enemyIndex][10];
					cameraRow = enemies[enemyIndex][11];
					enemies[enemyIndex][12] = -1;
					enemyIndex++;
					nextState = 0x2100;
				}
				break;
			default:
				break;
			}

			// Marks the step as done at the current time.
			GameMIDlet.lastTick = GameMIDlet.currentTime;
		}

		private Image barNameImage;

		private int hitStage;

		/**
		 * Set from slot 10 of whichever unit advanceTurn last focused on; cameraRow takes slot 11.
		 */
		private int cameraCol;

		private int cameraRow;

		private Image bgImage;

		/**
		 * Reset to 0 together with effectPhase each time an attack or heal starts.
		 */
		private int effectTimer;

		/**
		 * Path chosen for the moving enemy, or null.
		 */
		private int[][] movePath;

		private static final int STATE_IDLE = 0;

		/**
		 * # of player units.
		 */
		private int unitCount;

		/**
		 * Index of selected player unit.
		 */
		private int selectedUnit;

		/**
		 * Index of the enemy taking its turn.
		 */
		private int enemyIndex;

		/**
		 * List of player units : [0] atk, [1] hp, [2] hit, [3] def, [5] move,
		 * [9] class_id, [10] x, [11] y, [12] action flag, [14] total hp
		 */
		private int[][] units;

		/**
		 * # of enemy units.
		 */
		private int enemyCount;

		/**
		 * List of enemy units, laid out like the player units.
		 */
		private int[][] enemies;

		/**
		 * Queued hits : [0] side code of the unit hit, [1] its index.
		 */
		private int[][] enemyPositions;

		/**
		 * # of queued hits.
		 */
		private int eventCount;

		private static final int MAX_LAYERS = 3;

		/**
		 * Indexed by skill id: [0] is the attack range used for targeting, [1] the area radius and
		 * [2] the power value used by applyAreaDamage.
		 */
		private final int[][] moveTable;

		/**
		 * Indexed by class id: [1] is the attack skill and [2] the heal skill.
		 */
		private final int[][] classTable;

		private int effectPhase;

		/**
		 * Attack range for enemy.
		 */
		private int attackRange;

		/**
		 * Distance between two tiles.
		 */
		private int distance;

		/**
		 * Id of the last action started: a skill id, or 0x16 for an adjacent attack.
		 */
		private int actionId;

		/**
		 * Code for what follows the current step, set by advanceTurn to 0x2100, 0x2400 or 0x2500.
		 */
		private int nextState;
	}
}
