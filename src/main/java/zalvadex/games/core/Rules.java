/*
 * Decides moves and results for three games picked by a variant string: reversi goes to Reversi,
 * gomoku is placement on a 15x15 board, and any other value plays Chinese chess on a 9x10 board.
 * Boards are flat int arrays of signed piece codes, positive for side 0 and negative for side 1,
 * with a parallel ids array that follows each piece from square to square. Callers get each next
 * immutable Position from apply and pass the whole history to outcome, which relies on violation
 * and chased to judge repetition.
 */
package zalvadex.games.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class Rules {
 /**
  * fen(Position) picks each piece's letter by these codes, and outcome declares a draw when only
  * codes up to ELEPHANT remain.
  */
 public static final int KING=1,ADVISOR=2,ELEPHANT=3,HORSE=4,ROOK=5,CANNON=6,PAWN=7;
 /**
  * key holds only the board and the turn, so repetition ignores ids and counters; checks[s] counts
  * checking non-captures by side s since the last capture.
  */
 public record Position(int[] board,int[] ids,int turn,int quiet,int[] checks){public String key(){return Arrays.toString(board)+":"+turn;}}
 public record Move(int from,int to){}
 public record Outcome(int winner,String reason){}
 /**
  * An empty square reports side 1, so callers test for a nonzero code first.
  */
 public static int side(int p){return p>0?0:1;}
 /**
  * Side 0 is uppercase on the bottom rows and moves first.
  */
 public static Position initial(String v){if(v.equals("reversi"))return Reversi.initial(); if(v.equals("gomoku"))return new Position(new int[225],new int[225],0,0,new int[2]); return fen("rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C5C1/9/RNBAKABNR w");}
 /**
  * Digits skip empty squares; pieces get ids 1, 2, ... in reading order, and the quiet and check
  * counters start at zero whatever later fields say.
  */
 public static Position fen(String s){String[]f=s.trim().split("\\s+");int[]b=new int[90],id=new int[90];int c=0,nid=1;for(char ch:f[0].toCharArray()){if(ch=='/')continue;if(Character.isDigit(ch)){c+=ch-'0';continue;}int p=switch(Character.toLowerCase(ch)){case'k'->KING;case'a'->ADVISOR;case'e','b'->ELEPHANT;case'h','n'->HORSE;case'r'->ROOK;case'c'->CANNON;case'p'->PAWN;default->throw new IllegalArgumentException("FEN piece");};if(!Character.isUpperCase(ch))p=-p;b[c]=p;id[c++]=nid++;}if(c!=90)throw new IllegalArgumentException("FEN board");return new Position(b,id,f.length>1&&f[1].equals("b")?1:0,0,new int[2]);}
 /**
  * Elephants and horses are written as b and n, and quiet fills the halfmove field.
  */
 public static String fen(Position p){StringBuilder s=new StringBuilder();for(int r=0;r<10;r++){int e=0;for(int c=0;c<9;c++){int pc=p.board[r*9+c];if(pc==0){e++;continue;}if(e>0){s.append(e);e=0;}char ch=" kabnrcp".charAt(Math.abs(pc));s.append(pc>0?Character.toUpperCase(ch):ch);}if(e>0)s.append(e);if(r<9)s.append('/');}return s+" "+(p.turn==0?"w":"b")+" - - "+p.quiet+" 1";}
 /**
  * Ranks count up from the bottom: square 0 is a9, and b0c2 parses to from (9-0)*9+1 = 82 and to
  * (9-2)*9+2 = 65.
  */
 public static String uci(Move m){return square(m.from)+square(m.to);} public static String square(int i){return ""+(char)('a'+i%9)+(9-i/9);} public static Move uci(String m){if(!m.matches("[a-i][0-9][a-i][0-9]"))throw new IllegalArgumentException("Invalid engine move");return new Move((9-(m.charAt(1)-'0'))*9+m.charAt(0)-'a',(9-(m.charAt(3)-'0'))*9+m.charAt(2)-'a');}
 /**
  * Landing on a king is refused, so kings are never captured and Chinese chess games end through
  * outcome.
  */
 public static boolean legal(String v,Position p,Move m){if(m.to<0||m.to>=p.board.length)return false;if(v.equals("reversi"))return m.from==-1&&Reversi.captures(p.board,p.turn,m.to)>0;if(v.equals("gomoku"))return m.from==-1&&p.board[m.to]==0;if(m.from<0||m.from>=90||p.board[m.from]==0||side(p.board[m.from])!=p.turn||Math.abs(p.board[m.to])==KING)return false;return legalCaptureOrMove(p.board,m.from,m.to);} 
 /**
  * Chinese chess tries every own piece against all 90 squares.
  */
 public static List<Move> moves(String v,Position p){if(v.equals("reversi"))return Reversi.moves(p.board,p.turn);List<Move>r=new ArrayList<>();if(v.equals("gomoku")){for(int i=0;i<225;i++)if(p.board[i]==0)r.add(new Move(-1,i));}else for(int f=0;f<90;f++)if(p.board[f]!=0&&side(p.board[f])==p.turn)for(int t=0;t<90;t++){Move m=new Move(f,t);if(legal(v,p,m))r.add(m);}return r;}
 /**
  * Geometry only, without king safety. A horse going from 0 to 11 needs its leg square 1 empty;
  * side 0 elephants stay on rows 5 to 9, pawns may step sideways only past the river, and the
  * second king case makes two kings on an open column attack each other.
  */
 static boolean pseudo(int[]b,int f,int t){if(f==t||b[f]==0||(b[t]!=0&&side(b[f])==side(b[t])))return false;int p=Math.abs(b[f]),s=side(b[f]),fx=f%9,fy=f/9,tx=t%9,ty=t/9,dx=tx-fx,dy=ty-fy,ax=Math.abs(dx),ay=Math.abs(dy);return switch(p){case ROOK->(fx==tx||fy==ty)&&between(b,f,t)==0;case CANNON->(fx==tx||fy==ty)&&between(b,f,t)==(b[t]==0?0:1);case HORSE->(ax==2&&ay==1&&b[fy*9+fx+dx/2]==0)||(ax==1&&ay==2&&b[(fy+dy/2)*9+fx]==0);case ELEPHANT->ax==2&&ay==2&&(s==0?ty>=5:ty<=4)&&b[(fy+dy/2)*9+fx+dx/2]==0;case ADVISOR->ax==1&&ay==1&&tx>=3&&tx<=5&&(s==0?ty>=7:ty<=2);case KING->(ax+ay==1&&tx>=3&&tx<=5&&(s==0?ty>=7:ty<=2))||(fx==tx&&Math.abs(b[t])==KING&&between(b,f,t)==0);case PAWN->(dx==0&&dy==(s==0?-1:1))||(ay==0&&ax==1&&(s==0?fy<=4:fy>=5));default->false;};}
 /**
  * Only for squares sharing a row or column; from 0 to 27 it steps by 9 over squares 9 and 18, and
  * equal squares give 99.
  */
 static int between(int[]b,int f,int t){int step=f/9==t/9?Integer.signum(t-f):Integer.signum(t-f)*9;if(step==0)return 99;int n=0;for(int i=f+step;i!=t;i+=step)if(b[i]!=0)n++;return n;}
 /**
  * A missing king counts as check.
  */
 public static boolean check(int[]b,int side){int k=-1;for(int i=0;i<90;i++)if(b[i]==(side==0?KING:-KING)){k=i;break;}if(k<0)return true;for(int i=0;i<90;i++)if(b[i]!=0&&side(b[i])!=side&&pseudo(b,i,k))return true;return false;}
 /**
  * Tries the move on a copy and rejects it if the mover's king is then attacked.
  */
 static boolean legalCaptureOrMove(int[]b,int f,int t){if(!pseudo(b,f,t))return false;int[]n=b.clone();n[t]=n[f];n[f]=0;return !check(n,side(b[f]));}
 /**
  * A capture resets quiet and both check counters; a quiet move that gives check adds one to the
  * mover's counter. Gomoku stones get the next unused id.
  */
 public static Position apply(String v,Position p,Move m){if(v.equals("reversi"))return Reversi.apply(p,m);int[]b=p.board.clone(),id=p.ids.clone(),ch=p.checks.clone();int q=p.quiet;if(v.equals("gomoku")){b[m.to]=p.turn==0?1:-1;id[m.to]=Arrays.stream(id).max().orElse(0)+1;}else{boolean cap=b[m.to]!=0;b[m.to]=b[m.from];b[m.from]=0;id[m.to]=id[m.from];id[m.from]=0;q=cap?0:q+1;if(cap)ch=new int[2];if(!cap&&check(b,1-p.turn))ch[p.turn]++;}return new Position(b,id,1-p.turn,q,ch);}
 // Quiet-move count ignores the moves around each check given beyond the tenth in a row.
 public static Outcome outcome(String v,List<Position>h){Position p=h.get(h.size()-1);if(v.equals("reversi"))return Reversi.outcome(p);if(v.equals("gomoku")){int[][]dirs={{1,0},{0,1},{1,1},{1,-1}};for(int i=0;i<225;i++)if(p.board[i]!=0)for(int[]d:dirs){int c=1,x=i%15+d[0],y=i/15+d[1];while(x>=0&&x<15&&y>=0&&y<15&&p.board[y*15+x]==p.board[i]){c++;x+=d[0];y+=d[1];}if(c>=5)return new Outcome(side(p.board[i]),"five");}if(Arrays.stream(p.board).allMatch(x->x!=0))return new Outcome(-1,"board_full");return null;}if(moves(v,p).isEmpty())return new Outcome(1-p.turn,check(p.board,p.turn)?"checkmate":"stalemate");String k=p.key();int n=1,i=h.size()-3;while(i>=0){if(h.get(i).key().equals(k)&&++n==3)break;i-=2;}if(i>=0){int[]s=violation(h.subList(i,h.size()));return s[0]==s[1]?new Outcome(-1,"repetition"):new Outcome(s[0]<=s[1]?0:1,Math.max(s[0],s[1])==2?"perpetual_check":"perpetual_chase");}int unprotected=p.quiet;int gave=Math.max(0,p.checks[0]-10),received=Math.max(0,p.checks[1]-10);unprotected-=2*(gave+received);if(check(p.board,p.turn)&&p.checks[1-p.turn]>10)unprotected++;if(p.quiet<=h.size()-1){int start=h.size()-1-p.quiet;boolean[]grace=new boolean[p.quiet];int[]streak=new int[2];for(int j=0;j<p.quiet;j++){Position after=h.get(start+j+1);if(!check(after.board,after.turn))streak[1-after.turn]=0;else if(++streak[1-after.turn]>10){grace[j]=true;if(j+1<p.quiet)grace[j+1]=true;}}unprotected=p.quiet;for(int j=0;j<grace.length;j++)if(grace[j])unprotected--;}if(unprotected>=120)return new Outcome(-1,"no_capture");if(Arrays.stream(p.board).allMatch(x->Math.abs(x)<=ELEPHANT))return new Outcome(-1,"insufficient");return null;}
 /**
  * Scores each side over the window after its first position: 2 if any check occurred and the side
  * checked after each of its moves, otherwise 1 if some enemy id is chased after each of its moves
  * but not on its own turns. outcome draws on equal scores and otherwise gives the win to the side
  * with the lower score.
  */
 static int[]violation(List<Position>w){boolean[]always={true,true},reply=new boolean[2];boolean anyCheck=false;for(int i=1;i<w.size();i++){Position p=w.get(i);boolean c=check(p.board,p.turn);anyCheck|=c;always[1-p.turn]&=c;}if(anyCheck)return new int[]{always[0]?2:0,always[1]?2:0};for(int s=0;s<2;s++){Set<Integer>r=null;for(int i=1;i<w.size();i++){Position p=w.get(i);Set<Integer>c=chased(p,s);if(p.turn!=s){if(r==null)r=new HashSet<>(c);else r.retainAll(c);}else if(r!=null)r.removeAll(c);}if(r!=null)for(int i=1;i<w.size();i++)if(w.get(i).turn==s)r.removeAll(chased(w.get(i),s));reply[s]=r!=null&&!r.isEmpty();}return new int[]{reply[0]?1:0,reply[1]?1:0};}
 // Ids of enemy pieces that the given side's pieces (other than king and pawns) attack without being attacked back in kind.
 static Set<Integer>chased(Position p,int side){Set<Integer>r=new HashSet<>();int[]b=p.board;for(int f=0;f<90;f++){if(b[f]==0||side(b[f])!=side||Math.abs(b[f])==KING||Math.abs(b[f])==PAWN)continue; nextTarget:for(int t=0;t<90;t++){if(b[t]==0||side(b[t])==side)continue;int attacker=Math.abs(b[f]),target=Math.abs(b[t]);if(target==KING||target==PAWN&&!(side(b[t])==0?t/9<5:t/9>4))continue;if(!legalCaptureOrMove(b,f,t)||(attacker==target&&legalCaptureOrMove(b,t,f)))continue;/* a weaker attacker chases a stronger target even when it is protected */boolean halfGuard=(attacker==HORSE||attacker==CANNON)&&target==ROOK||(attacker==ADVISOR||attacker==ELEPHANT)&&(target==HORSE||target==CANNON||target==ROOK);if(!halfGuard){int[]n=b.clone();n[t]=n[f];n[f]=0;for(int i=0;i<90;i++)if(n[i]!=0&&side(n[i])!=side&&legalCaptureOrMove(n,i,t))continue nextTarget;}r.add(p.ids[t]);}}return r;}
}
