package jp.syvevik.adv.common.utils;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

/**
 * Java RMIに関するユーティリティクラス。<br/>
 * 
 */
public abstract class RmiUtils {

    /**
     * RMIポートのデフォルト値を取得する。<br/>
     * 
     * @return RMIポートのデフォルト値
     */
    public static int getDefaultPort() {
        return Registry.REGISTRY_PORT;
    }

    /**
     * デフォルトポートで有効な{@link Registry}の取得。<br/>
     * 
     * @return 有効なRegistry
     * @throws RemoteException Registryの生成に失敗した場合
     * @see #getRegistry(int)
     */
    public static Registry getRegistry() throws RemoteException {
        return getRegistry(Registry.REGISTRY_PORT);
    }

    /**
     * RMIポート指定による有効な{@link Registry}の取得。<br/>
     * このRegistry取得処理は以下の機能をサポートする。<br/>
     * <li/>ローカルホストの指定ポートに既存のRegistryがあればそれを返す<br/>
     * <li/>存在しない場合、指定ポートでRegistryを新規生成<br/>
     * 
     * @param port RMIポート
     * @return 有効なRegistry
     * @throws RemoteException Registryの生成に失敗した場合
     * @see LocateRegistry#createRegistry(int)
     */
    public static Registry getRegistry(int port) throws RemoteException {
        Registry reg;
        try {
            // LocateRegistry.getRegistry does not contact the port, so list() is called to check
            // that a registry is actually answering there.
            reg = LocateRegistry.getRegistry(port);
            reg.list();
            return reg;
        } catch (RemoteException ex) {
            // 既存のRegistryが利用できない場合は生成する
            return LocateRegistry.createRegistry(port);
        }
    }

    /**
     * 指定したホスト上のデフォルトポートの{@link Registry}を取得。<br/>
     * <p>
     * <b>動作：</b><br/>
     * <li/>このメソッドはレジストリの生成をしない。<br/>
     * </p>
     * 
     * @param host レジストリホスト
     * @return 指定ホストのRegistry
     * @throws RemoteException Registryの参照を生成できない場合
     * @see #getRegistry(String, int)
     */
    public static Registry getRegistry(final String host) throws RemoteException {
        // Only a remote reference is created here; nothing is contacted until the first call on
        // it.
        return LocateRegistry.getRegistry(host, Registry.REGISTRY_PORT);
    }

    /**
     * 指定したホスト上のレジストリ{@link Registry}を取得。<br/>
     * <p>
     * <b>動作：</b><br/>
     * <li/>このメソッドはレジストリの生成をしない。<br/>
     * </p>
     * 
     * @param host レジストリホスト
     * @param port RMIポート
     * @return 指定ホストのRegistry
     * @throws RemoteException Registryの参照を生成できない場合
     * @see #getRegistry(String)
     */
    public static Registry getRegistry(
            final String host, final int port) throws RemoteException {
        return LocateRegistry.getRegistry(host, port);
    }
}
